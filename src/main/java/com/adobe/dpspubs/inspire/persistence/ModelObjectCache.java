package com.adobe.dpspubs.inspire.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Extension of ReferenceObjectCache to also support injection and post construction calls on the items retrieved
 * from the database, to simplify and ensure proper construction of trees of database items.
 *
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

    @Inject
    ObjectGraph applicationGraph;

    @Inject public ModelObjectCache() {
        //True makes the cache hold its objects through weak references.
        super(true);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        //Double check that we are not putting the object in multiple times, which could result in an object
        //that is lost and is not reflected in all the database calls.
        T oldData = get(clazz, id);
        // This compares identity, not equals(). Putting the same instance again does nothing, so
        // it is not injected or post-constructed twice. A different instance with the same id
        // replaces the cached one and is processed.
        if (oldData != data) {
            //If it isn't already in the cache, put it in.
            super.put(clazz, id, data);
            //If the data is a Persistent and should be post constructed, then inject first and then
            //call postConstruct, so that you know that all the injected fields are filled in and nothing
            //else will be added and then persisted.
            if ((data instanceof Persistent) && ((Persistent) data).shouldPostConstruct()) {
                // applicationGraph is field-injected, so this fails if put runs before the cache
                // itself has been injected.
                applicationGraph.inject(data);
                ((Persistent) data).postConstruct();
            }
        }
    }

    /**
     * Places the data in the cache if it isn't there already, as for the put method, but does not do
     * any injection or post construction.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        T oldData = get(clazz, id);
        // An instance cached here is skipped by a later put of that same instance, so it is never
        // injected or post-constructed through put.
        if (oldData != data) {
            super.put(clazz, id, data);
        }

    }
}
