/*
 * Holds the parsed settings of a container overlay in public mutable fields with defaults: its
 * layout policy, display flags, state transition duration and default state, plus its child
 * overlays, named state sets and events.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.articlemodel.BindableOverlay;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay
{
	enum LayoutPolicy
	{
		NONE("none"),
		SNAP("snap");

		LayoutPolicy( String name )
		{
			_name = name;
		}

		@Override
		public String toString()
		{
			return _name;
		}

		/**
		 * Matches by exact, case-sensitive content, so "Snap" fails; a null value or any name
		 * other than "none" or "snap" throws IllegalArgumentException instead of falling back to
		 * NONE.
		 */
		static public LayoutPolicy fromString( CharSequence value )
		{
			if ( value != null )
			{
				for ( LayoutPolicy type : values() )
				{
					if ( type.toString().contentEquals( value ) )
					{
						return type;
					}
				}
			}
			throw new IllegalArgumentException( "Unknown container overlay layout type" );
		}

		private String _name;
	}
	
	public ContainerOverlay(final String id)
	{
		super(id);
	}
	
	// Properties
	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;
    public String defaultState;
    
    // Child overlays of this container
    public final List<Overlay> children = new ArrayList<Overlay>();
    
	// State associations
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();

    /**
     * Like the other collections, it is created empty and final, so callers fill it in place and
     * cannot replace it.
     */
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
}
