/*
 * Adds publication-specific dependency handling to the entity update check. The base doWork calls
 * processDependencies only for a new descriptor the factory does not yet hold. This override finds
 * the top-level collection in that descriptor and fails when there is none. Otherwise it gets or
 * creates the collection and its unversioned reference, and it blocks on a refresh or an update
 * check when the collection differs from the current publication's.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.PublicationDescriptor;

public class PublicationUpdateCheckOperation extends  EntityUpdateCheckOperation<Publication>
{
	/**
	 * The same reference the base class stores, kept here with its concrete Publication type
	 * because the base field is private.
	 */
	private UnversionedReference<Publication> _publication;
	
	public PublicationUpdateCheckOperation(
			UnversionedReference<Publication> entity)
	{
		super(entity);
		
		_publication = entity;
	}
	
	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		// A publication reference is expected to parse into a PublicationDescriptor; any other
		// descriptor type fails here with a ClassCastException.
		PublicationDescriptor desc = (PublicationDescriptor)newDesc;
		
		//get top level content
		CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);

		//see if we need to download anything
		if (topLevelContentDescriptor == null)
		{
			//No top level content -- give error
			throw new Exception("No top level collection in the publication descriptor");
			
		}
		else
		{
			Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
			
			UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);
			// When the new top-level collection has the same entity id as the current one, nothing
			// more is fetched.
			if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId()))
			{
				//see if it is a shell
				if (reference.getCurrent().isShell())
				{
					//fetch it in real time
					reference.getCurrent().refresh().waitForCompletion();
				}
				else
				{
					//trigger an update
					reference.checkForUpdate(true, false).waitForCompletion();;
				}
			}
		}
	}
}
