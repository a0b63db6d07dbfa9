package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The Android binding of an event.
 */
public class OverlayEvent {
	/**
	 * The types of uses that are available for controller events.
	 */
	public enum Type {
		VERTICAL_SWIPE("verticalSwipe"),
		HORIZONTAL_SWIPE("horizontalSwipe");

		private String _name;

		Type(String pValue) {
			_name = pValue;
		}

		@Override
		public String toString() {
			return _name;
		}

		public static Type fromString(String pStr) {
			if (pStr != null) {
				for (Type t : Type.values()) {
					// Matching is case-sensitive and must use the exact camel case, for example
					// "verticalSwipe".
					if (pStr.equals(t.toString())) {
						return t;
					}
				}
			}

			throw new IllegalArgumentException("Unknown container event type");
		}
	}

	public enum Handler {
		SCROLL("scroll"),
		CHANGE_STATE("changeState");

		private String _name;

		Handler(String pValue) {
			_name = pValue;
		}

		@Override
		public String toString() {
			return _name;
		}

		public static Handler fromString(String pStr) {
			if (pStr != null) {
				for (Handler h : Handler.values()) {
					// Matching is case-sensitive: "changeState" is accepted, but "changestate"
					// throws.
					if (pStr.equals(h.toString())) {
						return h;
					}
				}
			}

			throw new IllegalArgumentException("Unknown container event handler");
		}
	}

	/**
	 * The type.
	 */
	public Type type;

	/**
	 * The handler.
	 */
	public Handler handler;

	/**
	 * If this is true, it reverses the direction that the handler will go in.
	 */
	public boolean reverseDirection = false;

}
