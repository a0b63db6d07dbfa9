/*
 * Describes a publication listed under a master account and lazily links it to a full Publication
 * record held through an UnversionedReference. Construction and deserialization both run init,
 * which injects dependencies, creates the logo-change signal and prepares the refresh task.
 * getEdsPublication loads or creates the reference on first use. refreshEdsPublication runs one
 * refresh at a time on the network executor and signals listeners when the logo address changes.
 */
package com.adobe.dpspubs.inspire.model.preflight;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PreflightPublication implements Serializable, Comparable<PreflightPublication>
{
	private static final long serialVersionUID = 1L;
	@Inject
	SettingsService	_settingsService;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	NetworkExecutor _netExecutor;
	@Inject
	static SignalFactory _signalFactory;
	private Runnable	_updateEdsPublicationRunnable;
	
	private String  _id;
	private String  _title;
	private String _name;
	private String  _href;
	/**
	 * Receives the new logo address after a refresh changes it; init creates a fresh one each time
	 * it runs.
	 */
	private SignalFactory.SignalImpl<String> _logoHrefChanged = null;
	
	private ArrayList<String> _permissions = null;
	private AtomicBoolean _isRecent = new AtomicBoolean(false);
	
	private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
	private AtomicBoolean _isEdsPublicationUpdating = new AtomicBoolean(false);
	private UnversionedReference<Publication> _edsPublication = null;
	
	public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions)
	{
		_id = id;
		_title = title;
		_name = name;
		if (href != null)
		{
			_href = href;
		}
		else
		{
			// With no href, the address is built from the id: id "p1" gives "/publication/p1".
			_href = "/publication/" + id;
		}
		_permissions = permissions;
		// init must come first because it injects _settingsService, which the next line reads. The
		// segment suffix is added only here, so deserialized objects keep the href that already
		// carries it.
		init();
		_href += "?deviceSegment=" + _settingsService.getSegmentName();
	}
	
	private void init()
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_logoHrefChanged = _signalFactory.createSignal();
		// Field initializers don't run on deserialization, so init sets these flags itself.
		_isRecent = new AtomicBoolean(false);
		
		_hasLoadedEdsPublication = new AtomicBoolean(false);
		_isEdsPublicationUpdating = new AtomicBoolean(false);
		_updateEdsPublicationRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Publication currentPublication = getEdsPublication().getCurrent();
				// Read before the refresh, which may update the current publication in place.
				String currentLogoHref = currentPublication.getLogoHref();
				Operation  op;
				// A shell publication is refreshed directly; otherwise the reference only checks
				// for an update.
				if(currentPublication.isShell())
				{
					op = currentPublication.refresh();
				}
				else
				{
					op = getEdsPublication().checkForUpdate();
				}
				try
				{
					try
					{
						op.waitForCompletion();
						if(op.getState() == OperationState.COMPLETED)
						{
							// Holding the same monitor as getEdsPublication keeps this update from
							// interleaving with the reference's first load.
							synchronized(_hasLoadedEdsPublication)
							{
								getEdsPublication().update(false);
								Publication newPublication = getEdsPublication().getCurrent();
								if (!Objects.equals(currentLogoHref, newPublication.getLogoHref()))
								{
									_logoHrefChanged.dispatch(newPublication.getLogoHref());
								}
							}
						}
						// Returns after waiting whatever the end state, so the log line below is
						// reached only when waiting throws.
						return;
					}
					catch (OperationException e) {}
					catch (InterruptedException e) {}
					DpsLog.d(DpsLogCategory.OPERATIONS, "Failed to update Publication");
				}
				finally
				{
					// Clears the busy flag so a later refreshEdsPublication can start again, and
					// marks the publication recent even when the update failed.
					_isEdsPublicationUpdating.set(false);
					_isRecent.set(true);
				}
			}
		};
	}
	/**
	 * Writes a version long before the fields; readObject reads and ignores it, then reads the
	 * fields in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeLong(serialVersionUID);
		out.writeObject(_id);
		out.writeObject(_title);
		out.writeObject(_name);
		out.writeObject(_href);
		out.writeObject(_permissions);
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.readLong();
		_id = (String)in.readObject();
		_title = (String)in.readObject();
		_name = (String)in.readObject();
		_href = (String)in.readObject();
		_permissions = (ArrayList<String>)in.readObject();
		init();
	}
	
	@Override
	public int compareTo(PreflightPublication another)
	{
		return _title.compareToIgnoreCase(another._title);
	}
	
	public String getId()
	{
		return _id;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public String getLogoHref()
	{
		return getEdsPublication().getCurrent().getLogoHref();
	}
	
	public ArrayList<String> getPermissions()
	{
		return _permissions;
	}
	
	public Signal<String> getLogoHrefChangedSignal()
	{
		return _logoHrefChanged;
	}
	
	public boolean isRecent()
	{
		return _isRecent.get();
	}
	
	public UnversionedReference<Publication> getEdsPublication()
	{
		synchronized(_hasLoadedEdsPublication)
		{
			// compareAndSet lets only the first call do the lookup. The row id is the id with a
			// "urn:" prefix, so "p1" becomes "urn:p1".
			if (_hasLoadedEdsPublication.compareAndSet(false, true))
			{
				String projectId = "urn:"+_id;
				synchronized(UnversionedReference.DATABASE_LOCK)
				{
					try
					{
						_edsPublication = UnversionedReference.getDao().queryForId(projectId);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
					}
				}
				// If no row was found or the query failed, a new Publication is created from the
				// id and href, saved in the background, and its reference kept.
				if(_edsPublication == null)
				{
					final Publication publication = _entityFactory.createPublication(_id, _href);
					publication.backgroundPersist();
					_edsPublication = publication.getPublication();
				}
			}
		}
		return _edsPublication;
	}
	
	public void refreshEdsPublication()
	{
		// Only a caller that flips the flag from false to true queues the task, so at most one
		// refresh is in flight.
		if(_isEdsPublicationUpdating.compareAndSet(false, true))
		{
			_netExecutor.execute(_updateEdsPublicationRunnable);
		}
	}
}
