package com.adobe.dpspubs.inspire.persistence.datatypes;

import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * This class tells ORMLite how to persist a reference to an Operation.
 *
 */
public class OperationType extends BaseDataType
{
    /**
     * Since this class has no instance members, it is implemented as a Singleton.
     */
    private static final OperationType _singleton;
    /**
     * ORMLite uses these class names to associate this persister with field types.
     */
    private static final String[] _associatedClassNames;
    static {
        _singleton = new OperationType();
        _associatedClassNames = new String[]{
                "com.adobe.dpspubs.inspire.utils.operation.Operation"
        };
    }

    /**
     * Constructor declared as private in order to implement the Singleton pattern.
     */
    private OperationType()
    {
        // An Operation reference is stored as a string column.
        super(SqlType.STRING, new Class[]{});
    }

    /**
     * Used only by subclasses of this object.
     * @param sqlType
     * @param declaredClassNames
     */
    protected OperationType(SqlType sqlType, Class<?>[] declaredClassNames)
    {
        super(sqlType, declaredClassNames);
    }

    /**
     * @return The Singleton instance.
     */
    public static OperationType getSingleton() { return _singleton; }

    /*
     * Returns the names of all classes that are known to use OperationType to persist objects.
     */
    @Override
    public String[] getAssociatedClassNames()
    {
        return _associatedClassNames;
    }

    /*
     * Could be used to build a reference back to an Operation when reading an object from SQL.
     * Always returns null here.
     */
    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException
    {
        // Reading always yields null, so a stored Operation reference is never rebuilt when an
        // object is loaded.
        return null;
    }

    /*
     * Serializes an Operation into a reference that can be persisted.
     */
    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
    {
        try {
            Operation<?> operation = (Operation<?>)javaObject;
            // Only Persistent operations store their id. Other operations, and a null field, store
            // NULL. A non-Operation value fails the cast and is rethrown as an SQLException.
            Object result = (operation instanceof Persistent) ? operation.getId() : null;
            return result;
        }
        catch (Exception e) {
            throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
        }
    }

    /*
     * Does not support default value
     */
    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
    {
        throw new SQLException("Default values for Operation types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
    {
        // The raw column is read as a string. sqlArgToJava ignores it.
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field)
    {
        // This accepts fields whose declared type is Operation or any subtype.
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable() {
        // An Operation column cannot be used in comparisons.
        return false;
    }

    @Override
    public boolean isAppropriateId() {
        // An Operation column cannot serve as an id column.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return Operation.class;
    }
}
