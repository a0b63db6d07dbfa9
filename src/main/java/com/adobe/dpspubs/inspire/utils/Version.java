/*
 * Holds a three-part major.minor.revision version that can be parsed from and printed as dotted
 * text, compared part by part, used as a hash key and serialized with its own layout; any part not
 * given is zero.
 */
package com.adobe.dpspubs.inspire.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version> {

	private static final long serialVersionUID = 1L;

	private static final Pattern _versionParsePattern = Pattern.compile("\\.");
	// If we ever have versions that are longer than 3 parts, just change this
	// to a SortedMap/List
	private int _major;
	private int _minor;
	private int _revision;

	public Version() {
		this(0, 0, 0);
	}

	public Version(final int major, final int minor) {
		this(major, minor, 0);
	}

	public Version(final int major, final int minor, final int revision) {
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Version) {
			final Version other = (Version) obj;
			return other == this || _major == other._major && _minor == other._minor && _revision == other._revision;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int pseudoKey = _major;
		pseudoKey = pseudoKey * 37 + _minor;
		pseudoKey = pseudoKey * 37 + _revision;
		return pseudoKey;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {

		return String.format("%d.%d.%d", _major, _minor, _revision);
	}

	/**
	 * Splits on dots and fills the parts in order, so "2.5" gives 2.5.0 and parts past the third
	 * are ignored; a part that is not a number stops parsing and keeps the earlier ones, e.g.
	 * "3.x.7" gives 3.0.0 and "" gives 0.0.0.
	 */
	public static Version fromString(final String version) {
		final Version result = new Version();
		final String[] numbers = _versionParsePattern.split(version);
		try {
			if (numbers.length > 0) {
				result._major = Integer.parseInt(numbers[0]);
				if (numbers.length > 1) {
					result._minor = Integer.parseInt(numbers[1]);
					if (numbers.length > 2) {
						result._revision = Integer.parseInt(numbers[2]);
					}
				}
			}
		} catch (final NumberFormatException e) {

		}
		return result;
	}

	/**
	 * Orders by major, then minor, then revision, e.g. 1.2.9 sorts before 1.3.0 because the minors
	 * give 2 - 3 = -1.
	 */
	@Override
	public int compareTo(final Version rhs) {
		if (_major != rhs._major) {
			return _major - rhs._major;
		}
		if (_minor != rhs._minor) {
			return _minor - rhs._minor;
		}
		return _revision - rhs._revision;
	}

	/**
	 * Stream layout is a long format marker followed by the three ints; readObject reads them back
	 * in the same order and discards the marker.
	 */
	private void writeObject(final ObjectOutputStream o) throws IOException {
		final long ver = 1;
		o.writeLong(ver);
		o.writeInt(_major);
		o.writeInt(_minor);
		o.writeInt(_revision);
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readLong();
		_major = in.readInt();
		_minor = in.readInt();
		_revision = in.readInt();
	}
}
