package com.adobe.dpspubs.inspire.model.vo;

import java.io.File;

/**
 * Content whose files sit under a local root folder.
 */
public abstract class DynamicContentDescriptor extends ContentDescriptor {
	
	// Root folder for dynamic content in local filesystem
	public File root;
	public Boolean isTrustedContent;

	/**
	 * Root and trust flag are null until the content is located.
	 */
	public DynamicContentDescriptor()
	{
		this.root = null;
		this.isTrustedContent = null;
	}
}
