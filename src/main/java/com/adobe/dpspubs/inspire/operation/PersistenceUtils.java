/*
 * Empty stateless singleton exposed to Dagger through its @Inject constructor.
 */
package com.adobe.dpspubs.inspire.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{

    @Inject
    public PersistenceUtils()
    {
        super();
    }
}
