/*
 * Lets Dagger fill the injected fields of a FileListDownloadOperation that has already been
 * constructed. attach looks up bindings for PurgeManager, FileUtils and the members of the
 * Operation supertype. getDependencies reports all three so the linker can check them.
 * injectMembers copies the two resolved values into the object's fields and then hands the object
 * to the supertype binding. attach must run before the other two methods, because the binding
 * fields stay null until it does.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FileListDownloadOperation$$InjectAdapter extends Binding<FileListDownloadOperation>
	implements MembersInjector<FileListDownloadOperation>
{
	private Binding<PurgeManager> _purgeManager;
	private Binding<FileUtils> _fileUtils;
	private Binding<Operation> supertype;

	public FileListDownloadOperation$$InjectAdapter()
	{
		super(null, "members/com.adobe.dpspubs.inspire.operation.FileListDownloadOperation", false,
	    	FileListDownloadOperation.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_purgeManager = (Binding<PurgeManager>)linker.requestBinding(
		"com.adobe.dpspubs.inspire.operation.purge.PurgeManager", FileListDownloadOperation.class,
		getClass().getClassLoader());

		_fileUtils = (Binding<FileUtils>)linker.requestBinding(
		"com.adobe.dpspubs.inspire.utils.FileUtils", FileListDownloadOperation.class,
		getClass().getClassLoader());

		// Requested with mustHaveInjections false, so Operation may declare no injected members at
		// all.
		supertype = (Binding<Operation>)linker.requestBinding(
		"members/com.adobe.dpspubs.inspire.operation.Operation", FileListDownloadOperation.class,
		getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(FileListDownloadOperation object)
	{
		object._purgeManager = _purgeManager.get();
		object._fileUtils = _fileUtils.get();
		supertype.injectMembers(object);
	}
}
