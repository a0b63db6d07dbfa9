/*
 * Describes how a card is drawn: its size, background, a border for each side, margins and
 * padding, an optional image and a group of up to three text fields. The nested Border, TextField,
 * MetadataGroup and TemplateImage classes each set defaults in their constructors and serialize
 * themselves by hand. Each writes a leading long and then its fields in a fixed order, and
 * readObject reads them back in that same order. Maps keyed by side use CardTemplate.Layout keys
 * and hold size strings such as "0dip".
 */
package com.adobe.dpspubs.inspire.model.vo;

import com.adobe.dpspubs.inspire.model.CardTemplate;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor
{
	/**
	 * Stroke width and color of one card edge, defaulting to a "0dip" stroke and color 0xFFFFFFFF.
	 */
	public static class Border implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String stroke;
		public int color;
		
		public Border()
		{
			stroke = "0dip";
			color = 0xFFFFFFFF;
		}
		
		/**
		 * Writes serialVersionUID as a leading long, then stroke, then color. readObject must
		 * consume exactly this sequence, so adding a field means changing both methods together.
		 */
		private void writeObject(java.io.ObjectOutputStream stream)
				throws IOException
		{
			stream.writeLong(serialVersionUID);
			stream.writeObject(stroke);
			stream.writeInt(color);
		}

		/**
		 * The leading long is read and discarded without being compared, so a stream carrying any
		 * tag value is accepted.
		 */
		private void readObject(java.io.ObjectInputStream stream)
				throws IOException, ClassNotFoundException
		{
			stream.readLong(); // serialVersionUID
			stroke = (String) stream.readObject();
			color = stream.readInt();
		}
	}
	
	/**
	 * Style and text of one label: margins and padding for each side, alignment, font settings,
	 * colors, line spacing and letter spacing. Sizes are kept as strings with a unit suffix such
	 * as "12dip", or as "auto" for leading and letter spacing.
	 */
	public static class TextField implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public HashMap<CardTemplate.Layout, String> margins;
		public HashMap<CardTemplate.Layout, String> padding;
		public CardTemplate.TextAlignment align;
		public String fontFace;
		public String fontSize;
		public int fontColor;
		public int backgroundColor;
		public String leading;
		public String letterSpacing;
		public String text;
		
		public TextField()
		{
			margins = new HashMap<CardTemplate.Layout, String>();
			margins.put(CardTemplate.Layout.LEFT, "0dip");
			margins.put(CardTemplate.Layout.RIGHT, "0dip");
			margins.put(CardTemplate.Layout.TOP, "0dip");
			margins.put(CardTemplate.Layout.BOTTOM, "0dip");
			
			padding = new HashMap<CardTemplate.Layout, String>();
			padding.put(CardTemplate.Layout.LEFT, "0dip");
			padding.put(CardTemplate.Layout.RIGHT, "0dip");
			padding.put(CardTemplate.Layout.TOP, "0dip");
			padding.put(CardTemplate.Layout.BOTTOM, "0dip");

			align = CardTemplate.TextAlignment.LEFT;
			fontFace = null;
			fontSize = "12dip";
			fontColor = 0xFF000000;
			backgroundColor = 0xFFFFFF;
			leading = "auto";
			letterSpacing = "auto";
			text = "";
		}
		
		/**
		 * The stream order is margins, padding, align, fontFace, fontSize, fontColor, leading,
		 * letterSpacing, then text. readObject mirrors this order, so reordering one method
		 * without the other misaligns every field after the change.
		 */
		private void writeObject(java.io.ObjectOutputStream stream)
				throws IOException
		{
			stream.writeLong(serialVersionUID);
			stream.writeObject(margins);
			stream.writeObject(padding);
			stream.writeObject(align);
			stream.writeObject(fontFace);
			stream.writeObject(fontSize);
			stream.writeInt(fontColor);
			stream.writeObject(leading);
			stream.writeObject(letterSpacing);
			stream.writeObject(text);
		}

		/**
		 * The casts are unchecked because generic types are erased in the stream. A map written
		 * with other key or value types would only fail later, when one of its entries is used.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(java.io.ObjectInputStream stream)
				throws IOException, ClassNotFoundException
		{
			stream.readLong(); // serialVersionUID
			margins = (HashMap<CardTemplate.Layout, String>) stream.readObject();
			padding = (HashMap<CardTemplate.Layout, String>) stream.readObject();
			align = (CardTemplate.TextAlignment) stream.readObject();
			fontFace = (String) stream.readObject();
			fontSize = (String) stream.readObject();
			fontColor = stream.readInt();
			leading = (String) stream.readObject();
			letterSpacing = (String) stream.readObject();
			text = (String) stream.readObject();
		}
	}
	
	/**
	 * Groups up to three TextFields under shared margins, padding, vertical alignment and
	 * background. The fields start as null, so code that reads them must handle a missing field.
	 */
	public static class MetadataGroup implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public HashMap<CardTemplate.Layout, String> margins;
		public HashMap<CardTemplate.Layout, String> padding;
		public TextField field1;
		public TextField field2;
		public TextField field3;
		public CardTemplate.GroupAlignment align;
		public int backgroundColor;
		
		public MetadataGroup()
		{
			margins = new HashMap<CardTemplate.Layout, String>();
			margins.put(CardTemplate.Layout.LEFT, "0dip");
			margins.put(CardTemplate.Layout.RIGHT, "0dip");
			margins.put(CardTemplate.Layout.TOP, "0dip");
			margins.put(CardTemplate.Layout.BOTTOM, "0dip");
			
			padding = new HashMap<CardTemplate.Layout, String>();
			padding.put(CardTemplate.Layout.LEFT, "0dip");
			padding.put(CardTemplate.Layout.RIGHT, "0dip");
			padding.put(CardTemplate.Layout.TOP, "0dip");
			padding.put(CardTemplate.Layout.BOTTOM, "0dip");
			
			field1 = null;
			field2 = null;
			field3 = null;
			align = CardTemplate.GroupAlignment.TOP;
			backgroundColor = 0xFFFFFF;
		}
		
		/**
		 * Each TextField goes through writeObject, which runs TextField's own writeObject. A null
		 * field is written as null and read back as null.
		 */
		private void writeObject(java.io.ObjectOutputStream stream)
				throws IOException
		{
			stream.writeLong(serialVersionUID);
			stream.writeObject(margins);
			stream.writeObject(padding);
			stream.writeObject(field1);
			stream.writeObject(field2);
			stream.writeObject(field3);
			stream.writeObject(align);
			stream.writeInt(backgroundColor);
		}

		@SuppressWarnings("unchecked")
		private void readObject(java.io.ObjectInputStream stream)
				throws IOException, ClassNotFoundException
		{
			stream.readLong(); // serialVersionUID
			margins = (HashMap<CardTemplate.Layout, String>) stream.readObject();
			padding = (HashMap<CardTemplate.Layout, String>) stream.readObject();
			field1 = (TextField) stream.readObject();
			field2 = (TextField) stream.readObject();
			field3 = (TextField) stream.readObject();
			align = (CardTemplate.GroupAlignment) stream.readObject();
			backgroundColor = stream.readInt();
		}
	}
	
	/**
	 * Optional card image with side margins, an aspect ratio, background and overlay colors and a
	 * source string. aspectRatio starts at 0.0 and source at null until they are set.
	 */
	public static class TemplateImage implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public HashMap<CardTemplate.Layout, String> margins;
		public double aspectRatio;
		public int backgroundColor;
		public int overlayColor;
		public String source;
		
		public TemplateImage()
		{
			margins = new HashMap<CardTemplate.Layout, String>();
			margins.put(CardTemplate.Layout.LEFT, "0dip");
			margins.put(CardTemplate.Layout.RIGHT, "0dip");
			margins.put(CardTemplate.Layout.TOP, "0dip");
			margins.put(CardTemplate.Layout.BOTTOM, "0dip");
			
			aspectRatio = 0.0;
			backgroundColor = 0xFFFFFF;
			overlayColor = 0xFFFFFF;
			source = null;
		}
		
		/**
		 * Writes the tag, then margins, aspectRatio as a double, overlayColor as an int and
		 * finally source. readObject must use the same primitive reads in the same order, because
		 * reading an int where a double was written would misalign the rest of the stream.
		 */
		private void writeObject(java.io.ObjectOutputStream stream)
				throws IOException
		{
			stream.writeLong(serialVersionUID);
			stream.writeObject(margins);
			stream.writeDouble(aspectRatio);
			stream.writeInt(overlayColor);
			stream.writeObject(source);
		}

		@SuppressWarnings("unchecked")
		private void readObject(java.io.ObjectInputStream stream)
				throws IOException, ClassNotFoundException
		{
			stream.readLong(); // serialVersionUID
			margins = (HashMap<CardTemplate.Layout, String>) stream.readObject();
			aspectRatio = stream.readDouble();
			overlayColor = stream.readInt();
			source = (String) stream.readObject();
		}
	}
	
	/**
	 * Width and height start as null, so consumers must check them before unboxing.
	 */
	public Integer width;
	public Integer height;
	public Integer backgroundColor;
	public HashMap<CardTemplate.Layout, Border> borders;
	public HashMap<CardTemplate.Layout, String> margins;
	public HashMap<CardTemplate.Layout, String> padding;
	public TemplateImage image;
	public MetadataGroup metadataGroup;
	public CardTemplate.CardBlueprint blueprint;

	/**
	 * Builds a template with a default Border on each side, "0dip" margins and padding on all four
	 * sides, no image, and a MetadataGroup whose three fields are null.
	 */
	public CardTemplateDescriptor()
	{
		width = null;
		height = null;
		backgroundColor = 0xFFFFFF;
		// Each side gets its own Border instance, so changing one edge leaves the others
		// unchanged.
		borders = new HashMap<CardTemplate.Layout, Border>();
		borders.put(CardTemplate.Layout.LEFT, new Border());
		borders.put(CardTemplate.Layout.RIGHT, new Border());
		borders.put(CardTemplate.Layout.TOP, new Border());
		borders.put(CardTemplate.Layout.BOTTOM, new Border());

		margins = new HashMap<CardTemplate.Layout, String>();
		margins.put(CardTemplate.Layout.LEFT, "0dip");
		margins.put(CardTemplate.Layout.RIGHT, "0dip");
		margins.put(CardTemplate.Layout.TOP, "0dip");
		margins.put(CardTemplate.Layout.BOTTOM, "0dip");

		padding = new HashMap<CardTemplate.Layout, String>();
		padding.put(CardTemplate.Layout.LEFT, "0dip");
		padding.put(CardTemplate.Layout.RIGHT, "0dip");
		padding.put(CardTemplate.Layout.TOP, "0dip");
		padding.put(CardTemplate.Layout.BOTTOM, "0dip");
		
		image = null;
		metadataGroup = new MetadataGroup();
	}
}
