/*
 * Hands out ORMLite DAOs backed by one shared object cache and one database helper, both injected.
 * createDao first makes sure the entity's table exists, then obtains the DAO from DaoManager and
 * attaches the shared ModelObjectCache, so every DAO made here uses the same cache. The
 * one-argument overload wraps that DAO in CacheDao and the entity overload wraps it in EntityDao;
 * each method of these wrappers calls DpsUIThreadCatcher.catchMeIfYouCan before forwarding, and
 * their queryForId tries the cache before the database. clearTable removes a table's rows and then
 * its cache entries. The injected fields are set only after construction, so no method may be
 * called before injection completes.
 */
package com.adobe.dpspubs.inspire.persistence;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.utils.performance.DpsUIThreadCatcher;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope keeps one instance per object graph, and with it one cache shared by every DAO
 * it creates.
 */
@Singleton
public class PersistenceManager
{
	/**
	 * The injection adapter calls this empty constructor before assigning the fields below, so
	 * both fields are still null when it returns.
	 */
	@Inject
	public PersistenceManager() { }
	
	/**
	 * Supplies the ConnectionSource for every table and DAO operation here; it is package-private
	 * so the injection adapter in this package can assign it.
	 */
	@Inject
	ApplicationOpenHelper _helper;
	
	/**
	 * createDao attaches this cache to each DAO and clearTable clears it per class; because it is
	 * shared, an entry placed by one DAO is visible to every other DAO made here.
	 */
	@Inject
	ModelObjectCache _modelObjectCache;
	
	/**
	 * Returns a DAO whose table is guaranteed to exist and whose object cache is the shared one.
	 * DaoManager keeps DAOs per connection source and class, so a second call for the same class
	 * returns the same DAO and simply re-attaches the same cache. Any SQLException from table
	 * creation or DAO lookup reaches the caller.
	 */
	public <T, ID> Dao<T, ID> createDao( Class<T> clazz, Class<ID> idClass ) throws SQLException
	{
        ConnectionSource source = _helper.getConnectionSource();
        
        //Incase table hasnt been created.
        TableUtils.createTableIfNotExists( source, clazz );
        
        Dao<T, ID> dao = DaoManager.createDao( source, clazz );
        
        // Without this the DAO would not use the shared cache, and CacheDao.queryForId, which
        // reads through getObjectCache, would have no cache to consult.
        dao.setObjectCache( _modelObjectCache );
        return dao;
	}
	
	/**
	 * Deletes every row of the class's table and then drops that class's entries from the shared
	 * cache. If clearing the table throws, the cache is left untouched and the error is only
	 * logged, so the caller gets no signal of failure.
	 */
	public void clearTable( Class<?> clazz )
	{
		try
		{
			TableUtils.clearTable( _helper.getConnectionSource(), clazz);
			_modelObjectCache.clear( clazz );
		}
		catch (SQLException e)
		{
			DpsLog.e( DpsLogCategory.DATABASE, e, "Failed to clear table" );
		}
	}
	
	/**
	 * Variant for tables keyed by String that returns the DAO wrapped in CacheDao. The inner call
	 * passes String.class, which is a Class, so it resolves to the two-Class overload above and
	 * not to the String-name overload below.
	 */
	public <T> Dao<T, String> createDao( Class<T> clazz ) throws SQLException
    {
        return new CacheDao<T, String>( createDao( clazz, String.class ), clazz );
    }
	
	/**
	 * Variant for Entity subtypes that returns an EntityDao. Its second argument is a String name,
	 * which separates it from the overload taking an id Class: createDao(Foo.class, "Foo") lands
	 * here, while createDao(Foo.class, String.class) does not.
	 */
	public <T extends Entity> Dao<T, String> createDao( Class<T> clazz, String className ) throws SQLException
    {
        return new EntityDao<T>( createDao( clazz, String.class ), clazz, className );
    }
	
	/**
	 * CacheDao specialisation for Entity types with String ids that also keeps the name given at
	 * creation.
	 */
	public static class EntityDao<T extends Entity> extends CacheDao<T, String>
    {
        private static final String DELIMITER = "::::";
        
        /**
         * Holds the name passed to createDao(Class, String), stored per DAO instance.
         */
        private String _className;
        
        public EntityDao( Dao<T, String> dao, Class<T> clazz, String className )
        {
            super( dao, clazz );
            _className = className;
        }
        
        /**
         * Uses CacheDao's cache-first lookup without change.
         */
        @Override
        public T queryForId( String id ) throws SQLException
        {
        	return super.queryForId( id );
        }
    }
    
    /**
     * Dao implementation that forwards each call to the wrapped DAO after calling
     * DpsUIThreadCatcher.catchMeIfYouCan. Only queryForId adds behaviour by consulting the object
     * cache before the database; all other reads and writes go straight to the wrapped DAO.
     */
    public static class CacheDao<T, ID> implements Dao<T, ID>
    {
        /**
         * The wrapped DAO does the actual database work and is set once in the constructor.
         */
        private Dao<T, ID>		_dao;
        /**
         * Key class used when looking the id up in the object cache.
         */
        private Class<T>		_clazz;
        
        public CacheDao( Dao<T, ID> dao, Class<T> clazz )
        {
        	_dao = dao;
        	_clazz = clazz;
        }
        
        /**
         * Looks the id up in the wrapped DAO's object cache under _clazz first, and queries the
         * database only on a miss, so a cached object is returned without any SQL. This requires
         * the wrapped DAO to have an object cache, which createDao installs; when the database has
         * no such row, null is returned.
         */
        public T queryForId( ID id ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
        	// This goes through this.getObjectCache(), so catchMeIfYouCan runs a second time here
        	// before the cache is read.
        	T ret = this.getObjectCache().get( _clazz, id);
        	if (ret == null)
        	{
        		ret = _dao.queryForId(id);
        	}
            return ret;
        }

        public T queryForFirst( PreparedQuery<T> preparedQuery ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFirst(preparedQuery);
        }

        public List<T> queryForAll() throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForAll();
        }

        public List<T> queryForEq( String s, Object obj ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForEq(s, obj);
        }

        public List<T> queryForMatching( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatching(t);
        }

        public List<T> queryForMatchingArgs( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatchingArgs(t);
        }

        public List<T> queryForFieldValues( Map<String, Object> map ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValues(map);
        }

        public List<T> queryForFieldValuesArgs( Map<String, Object> map ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValuesArgs(map);
        }

        public T queryForSameId( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForSameId(t);
        }

        /**
         * The builder belongs to the wrapped DAO, so its own query or update methods run against
         * that DAO rather than through this wrapper.
         */
        public QueryBuilder<T, ID> queryBuilder()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryBuilder();
        }

        public UpdateBuilder<T, ID> updateBuilder()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateBuilder();
        }

        public DeleteBuilder<T, ID> deleteBuilder()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteBuilder();
        }

        public List<T> query( PreparedQuery<T> preparedQuery ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.query(preparedQuery);
        }

        public int create( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.create(t);
        }

        public T createIfNotExists( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.createIfNotExists(t);
        }

        /**
         * The wrapped DAO decides whether a create or an update happened, and the status object is
         * passed back unchanged.
         */
        public CreateOrUpdateStatus createOrUpdate( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.createOrUpdate(t);
        }

        public int update( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(t);
        }

        public int updateId( T t, ID id ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateId(t, id);
        }

        public int update( PreparedUpdate<T> preparedUpdate ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(preparedUpdate);
        }

        public int refresh( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.refresh(t);
        }

        public int delete( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(t);
        }

        public int deleteById( ID id ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteById(id);
        }

        public int delete( Collection<T> collection ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(collection);
        }

        public int deleteIds( Collection<ID> collection ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteIds(collection);
        }

        public int delete( PreparedDelete<T> preparedDelete ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(preparedDelete);
        }

        /**
         * The returned iterator holds database resources until it is closed or walked to the end;
         * closeLastIterator below releases the most recent one.
         */
        public CloseableIterator<T> iterator()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator();
        }

        public CloseableIterator<T> iterator( int i )
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(i);
        }

        public CloseableIterator<T> iterator( PreparedQuery<T> preparedQuery ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery);
        }

        public CloseableIterator<T> iterator( PreparedQuery<T> preparedQuery, int i ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery, i);
        }

        public CloseableWrappedIterable<T> getWrappedIterable()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable();
        }

        public CloseableWrappedIterable<T> getWrappedIterable( PreparedQuery<T> preparedQuery )
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable(preparedQuery);
        }

        public void closeLastIterator() throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.closeLastIterator();
        }

        public GenericRawResults<String[]> queryRaw( String s, String... strings ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(s, strings);
        }

        public <UO> GenericRawResults<UO> queryRaw( String s, RawRowMapper<UO> rawRowMapper, String... strings ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(s, rawRowMapper, strings);
        }

        public <UO> GenericRawResults<UO> queryRaw( String s, DataType[] dataTypes, RawRowObjectMapper<UO> uoRawRowObjectMapper, String... strings ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(s, dataTypes, uoRawRowObjectMapper, strings);
        }

        public GenericRawResults<Object[]> queryRaw( String s, DataType[] dataTypes, String... strings ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(s, dataTypes, strings);
        }

        public long queryRawValue( String s, String... strings ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRawValue(s, strings);
        }

        public int executeRaw( String s, String... strings ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRaw(s, strings);
        }

        public int executeRawNoArgs( String s ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRawNoArgs(s);
        }

        public int updateRaw( String s, String... strings ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateRaw(s, strings);
        }

        /**
         * catchMeIfYouCan runs once on the calling thread before the batch starts, not inside the
         * Callable's tasks.
         */
        public <CT> CT callBatchTasks( Callable<CT> ctCallable ) throws Exception
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.callBatchTasks(ctCallable);
        }

        public String objectToString( T t )
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectToString(t);
        }

        public boolean objectsEqual( T t, T t1 ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectsEqual(t, t1);
        }

        public ID extractId( T t ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.extractId(t);
        }

        public Class<T> getDataClass()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getDataClass();
        }

        public FieldType findForeignFieldType( Class<?> aClass )
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.findForeignFieldType(aClass);
        }

        public boolean isUpdatable()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isUpdatable();
        }

        public boolean isTableExists() throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isTableExists();
        }

        public long countOf() throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.countOf();
        }

        public long countOf( PreparedQuery<T> preparedQuery ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.countOf(preparedQuery);
        }

        public void assignEmptyForeignCollection( T t, String s ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.assignEmptyForeignCollection(t, s);
        }

        public <FT> ForeignCollection<FT> getEmptyForeignCollection( String s ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getEmptyForeignCollection(s);
        }

        /**
         * Replacing the cache here detaches the wrapped DAO from the shared ModelObjectCache that
         * createDao installed, which also changes what queryForId consults.
         */
        public void setObjectCache( boolean b ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectCache(b);
        }

        public void setObjectCache( ObjectCache objectCache ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectCache(objectCache);
        }

        /**
         * Reads the cache from the wrapped DAO rather than from a field of its own, so queryForId
         * always sees whatever cache was last set there.
         */
        public ObjectCache getObjectCache()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getObjectCache();
        }

        public void clearObjectCache()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.clearObjectCache();
        }

        public T mapSelectStarRow( DatabaseResults databaseResults ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.mapSelectStarRow(databaseResults);
        }

        public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getSelectStarRowMapper();
        }

        public RawRowMapper<T> getRawRowMapper()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getRawRowMapper();
        }

        public boolean idExists( ID id ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.idExists(id);
        }

        /**
         * A connection handed out here must be returned through endThreadConnection below on the
         * same wrapped DAO.
         */
        public DatabaseConnection startThreadConnection() throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.startThreadConnection();
        }

        public void endThreadConnection( DatabaseConnection databaseConnection ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.endThreadConnection(databaseConnection);
        }

        public void setAutoCommit( boolean b ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setAutoCommit(b);
        }

        public void setAutoCommit( DatabaseConnection databaseConnection, boolean b ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setAutoCommit(databaseConnection, b);
        }

        public boolean isAutoCommit() throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit();
        }

        public boolean isAutoCommit( DatabaseConnection databaseConnection ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit(databaseConnection);
        }

        /**
         * Commit and rollBack act only on the connection passed in.
         */
        public void commit( DatabaseConnection databaseConnection ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.commit(databaseConnection);
        }

        public void rollBack( DatabaseConnection databaseConnection ) throws SQLException
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.rollBack(databaseConnection);
        }

        public ConnectionSource getConnectionSource()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getConnectionSource();
        }

        public void setObjectFactory( ObjectFactory<T> tObjectFactory )
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectFactory(tObjectFactory);
        }

        /**
         * Returns the same kind of iterator as iterator(), which must also be closed or run to the
         * end.
         */
        public CloseableIterator<T> closeableIterator()
        {
        	DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.closeableIterator();
        }
    }
}
