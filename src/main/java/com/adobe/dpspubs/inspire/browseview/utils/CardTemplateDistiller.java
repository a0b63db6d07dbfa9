package com.adobe.dpspubs.inspire.browseview.utils;

import android.util.DisplayMetrics;

import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.DistilledCardTemplate;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor;
import com.adobe.dpspubs.inspire.utils.UiUtils;

import java.util.regex.Matcher;

/**
 * Utility class used to generate concrete card template objects from abstract ones.
 */
public class CardTemplateDistiller
{
	/**
	 * Distills an abstract card template in terms of real-world view sizes/positions based on the provided inputs.
	 *
	 * @param distillation A reference to a distilled card template object to be generated from and modified.
	 * @param abstractTemplate The card template descriptor for the template being set up.
	 * @param aColumnWidth The width of a single column of cards, in pixels.
	 * @param aRowHeight The height of a single row of cards, in pixels.
	 * @param aParentPadding The distance of the edge of the cards to the edge of the enclosing panel, in pixels.
	 * @param aCardPadding The padding between cards, in pixels.
	 * @param aNumColumns The number of columns of cards.
	 * @param metrics Display metrics for the device on which the distillation is taking place.
	 */
	public static void distill(DistilledCardTemplate distillation, CardTemplate abstractTemplate, int aColumnWidth, int aRowHeight, int aParentPadding, int aCardPadding, int aNumColumns, DisplayMetrics metrics)
	{
		/*
		 * Calculate outer dimensions of card.
		 */
		int width = abstractTemplate.getWidth() == -1 ? nonNeg(aParentPadding * 2 + aColumnWidth * aNumColumns + aCardPadding * (aNumColumns - 1)) : nonNeg(aColumnWidth * abstractTemplate.getWidth() + aCardPadding * (abstractTemplate.getWidth() - 1));
		// Card height spans getHeight() rows plus the gaps between them, e.g. 2 rows of 300 with
		// padding 10 give 2*300 + 10*1 = 610. A width of -1 instead spans the whole panel, outer
		// padding on both sides included.
		int height = nonNeg(aRowHeight * abstractTemplate.getHeight()  + aCardPadding * (abstractTemplate.getHeight() - 1));

		// calculate the margins


		distillation.marginLeft = UiUtils.dimensionalStringToPx(abstractTemplate.getMargin(CardTemplate.Layout.LEFT), width, metrics);
		// Left and right margins resolve percentages against the outer width, top and bottom
		// against the outer height; the card size must be known before this point.
		distillation.marginRight = UiUtils.dimensionalStringToPx(abstractTemplate.getMargin(CardTemplate.Layout.RIGHT), width, metrics);
		distillation.marginTop = UiUtils.dimensionalStringToPx(abstractTemplate.getMargin(CardTemplate.Layout.TOP), height, metrics);
		distillation.marginBottom = UiUtils.dimensionalStringToPx(abstractTemplate.getMargin(CardTemplate.Layout.BOTTOM), height, metrics);

		/*
		 * Calculate inner dimensions of card.
		 */
		distillation.width = nonNeg(width - distillation.marginLeft - distillation.marginRight);
		// The inner size is clamped at zero, so margins larger than the card yield an empty card
		// rather than a negative size.
		distillation.height = nonNeg(height - distillation.marginTop - distillation.marginBottom);

		// calculate the paddings
		distillation.paddingLeft = UiUtils.dimensionalStringToPx(abstractTemplate.getPadding(CardTemplate.Layout.LEFT), distillation.width, metrics);
		// Paddings resolve against the inner size after margins, not the outer card size, so the
		// margins must be subtracted first.
		distillation.paddingRight = UiUtils.dimensionalStringToPx(abstractTemplate.getPadding(CardTemplate.Layout.RIGHT), distillation.width, metrics);
		distillation.paddingTop = UiUtils.dimensionalStringToPx(abstractTemplate.getPadding(CardTemplate.Layout.TOP), distillation.height, metrics);
		distillation.paddingBottom = UiUtils.dimensionalStringToPx(abstractTemplate.getPadding(CardTemplate.Layout.BOTTOM), distillation.height, metrics);

		// copy basic properties
		distillation.blueprint = abstractTemplate.getBlueprint();
		distillation.backgroundColor = abstractTemplate.getBackgroundColor();

		// distill the borders
		distillation.borderLeft = distillBorder(abstractTemplate.getBorder(CardTemplate.Layout.LEFT), distillation.width, metrics);
		distillation.borderRight = distillBorder(abstractTemplate.getBorder(CardTemplate.Layout.RIGHT), distillation.width, metrics);
		distillation.borderTop = distillBorder(abstractTemplate.getBorder(CardTemplate.Layout.TOP), distillation.height, metrics);
		// The bottom border resolves against the width, while the top border uses the height.
		distillation.borderBottom = distillBorder(abstractTemplate.getBorder(CardTemplate.Layout.BOTTOM), distillation.width, metrics);

		// calculate internal dimensions
		distillation.internalWidth = nonNeg(distillation.width - (distillation.borderLeft.stroke + distillation.borderRight.stroke + distillation.paddingLeft + distillation.paddingRight));
		// The internal size is what image and metadata margins resolve percentages against, so it
		// must be set before distillImage and distillMetadata run.
		distillation.internalHeight = nonNeg(distillation.height - (distillation.borderTop.stroke + distillation.borderBottom.stroke + distillation.paddingTop + distillation.paddingBottom));

		// calculate image properties and dimensions
		distillation.image = distillImage(abstractTemplate, distillation, metrics);

		// calculate metadataGroup properties and dimensions
		distillation.metadataGroup = distillMetadata(abstractTemplate, distillation, metrics);

		// The completion signal fires only after every field is set, so listeners see a fully
		// distilled template.
		distillation.initialized = true;
		distillation.distillationComplete.dispatch(null);
	}

	/**
	 * Generate a distilled border object from an abstract border. Conversion from dp/% strings to absolute stroke values.
	 *
	 * @param aBorderSpec The abstract border object.
	 * @param aRelativeValue The corresponding (width/height) of the border parent.
	 * @param metrics Display metrics for the device on which the distillation is taking place.
	 * @return The distilled border with its stroke in pixels.
	 */
	private static DistilledCardTemplate.DistilledBorder distillBorder(CardTemplateDescriptor.Border aBorderSpec, int aRelativeValue, DisplayMetrics metrics)
	{
		DistilledCardTemplate.DistilledBorder border = new DistilledCardTemplate.DistilledBorder();

		// The stroke defaults to 0 when the spec gives no value.
		border.stroke = UiUtils.dimensionalStringToPx(aBorderSpec.stroke, 0, aRelativeValue, metrics);
		border.color = aBorderSpec.color;

		return border;
	}

	/**
	 * Generates a distilled image based on the abstract template description. Conversion from dp/% strings to absolute pixel views/positions.
	 *
	 * For IMAGE_ON_LEFT and IMAGE_ON_RIGHT the image fills the available height and its width follows the aspect ratio.
	 * For other blueprints the image fills the available width; its height follows the aspect ratio when it is positive,
	 * otherwise it fills the available height.
	 *
	 * @param abstractTemplate The abstract card template from which the distilled card template has been generated.
	 * @param distilledTemplate The distilled card template this image is part of, being generated from {@code abstractTemplate}.
	 * @param metrics Display metrics for the device on which the distillation is taking place.
	 * @return A distilled template image matching the abstract template description.
	 */
	private static DistilledCardTemplate.DistilledTemplateImage distillImage(CardTemplate abstractTemplate, DistilledCardTemplate distilledTemplate, DisplayMetrics metrics) {
		CardTemplateDescriptor.TemplateImage abstractImage = abstractTemplate.getImage();
		int cardWidth = distilledTemplate.width,
			cardHeight = distilledTemplate.height,
			borderLeft = distilledTemplate.borderLeft.stroke,
			borderTop = distilledTemplate.borderTop.stroke,
			borderRight = distilledTemplate.borderRight.stroke,
			borderBottom = distilledTemplate.borderBottom.stroke,
			cardPaddingLeft = distilledTemplate.paddingLeft,
			cardPaddingRight = distilledTemplate.paddingRight,
			cardPaddingTop = distilledTemplate.paddingTop,
			cardPaddingBottom = distilledTemplate.paddingBottom,
			marginLeft = 0,
			marginTop = 0,
			marginRight = 0,
			marginBottom = 0;

		DistilledCardTemplate.DistilledTemplateImage img = new DistilledCardTemplate.DistilledTemplateImage();

		// With no image spec the image margins stay 0 and both colors keep their defaults, and the
		// side and top blueprints below treat the aspect ratio as 0.
		if(abstractImage != null) {
			img.overlayColor = abstractImage.overlayColor;
			img.backgroundColor = abstractImage.backgroundColor;

			marginLeft = UiUtils.dimensionalStringToPx(abstractImage.margins.get(CardTemplate.Layout.LEFT), 0, distilledTemplate.internalWidth, metrics);
			marginTop = UiUtils.dimensionalStringToPx(abstractImage.margins.get(CardTemplate.Layout.TOP), 0, distilledTemplate.internalHeight, metrics);
			marginRight = UiUtils.dimensionalStringToPx(abstractImage.margins.get(CardTemplate.Layout.RIGHT), 0, distilledTemplate.internalWidth, metrics);
			marginBottom = UiUtils.dimensionalStringToPx(abstractImage.margins.get(CardTemplate.Layout.BOTTOM), 0, distilledTemplate.internalHeight, metrics);
		}

		/*
		 * Synchronize image boundaries according to the provided blueprint.
		 */
		switch(abstractTemplate.getBlueprint())
		{
			// The image is zero-sized and hidden, so metadata laid out afterwards never depends on
			// it.
			case METADATA_ONLY:
				img.isVisible = false;
				img.left    = 0;
				img.top     = 0;
				img.right   = 0;
				img.bottom  = 0;
				img.width   = 0;
				img.height  = 0;
				break;
			
			case FULL_IMAGE:
				img.isVisible = true;
				img.left    =  borderLeft   + marginLeft   + cardPaddingLeft;
				img.top     =  borderTop    + marginTop    + cardPaddingTop;
				// Right and bottom never fall below left and top, so width and height stay
				// non-negative even when insets exceed the card.
				img.right   = atLeast(cardWidth  - borderRight  - marginRight    - cardPaddingRight,   img.left);
				img.bottom  = atLeast(cardHeight - borderBottom - marginBottom - cardPaddingBottom, img.top);
				img.width   = img.right - img.left;
				img.height  = img.bottom - img.top;
				break;
			
			case IMAGE_ON_LEFT:
				img.isVisible = true;
				// Fill the height, derive the width from the aspect ratio
				img.left = borderLeft + marginLeft + cardPaddingLeft;
				img.top = borderTop + marginTop + cardPaddingTop;
				img.bottom = atLeast(cardHeight - borderBottom - marginBottom - cardPaddingBottom, img.top);
				img.height = img.bottom - img.top;
				// The width follows the aspect ratio as width/height, e.g. a height of 200 with
				// ratio 1.5 gives 300. The result is truncated and not clamped to the card width.
				img.width = (int) (img.height * (abstractImage == null ? 0 : abstractImage.aspectRatio));
				img.right = img.left + img.width;
				break;
			
			case IMAGE_ON_RIGHT:
				img.isVisible = true;
				// Fill the height, derive the width from the aspect ratio
				img.right = nonNeg(cardWidth - borderRight - marginRight - cardPaddingRight);
				img.top = borderTop + marginTop + cardPaddingTop;
				img.bottom = atLeast(cardHeight - borderBottom - marginBottom - cardPaddingBottom, img.top);
				img.height = img.bottom - img.top;
				img.width = (int) (img.height * (abstractImage == null ? 0 : abstractImage.aspectRatio));
				// left is derived from right, the reverse of IMAGE_ON_LEFT.
				img.left = img.right - img.width;
				break;

			// Any blueprint not listed above falls through to the image-on-top layout.
			case IMAGE_ON_TOP:
			default:
				img.isVisible = true;
				// Fill the width
				img.left    =  borderLeft   + marginLeft   + cardPaddingLeft;
				img.top     =  borderTop    + marginTop    + cardPaddingTop;
				img.right   = atLeast(cardWidth  - borderRight  - marginRight    - cardPaddingRight, img.left);
				img.width   = img.right - img.left;

				if (abstractImage != null && abstractImage.aspectRatio > 0) {
					// The height comes from the width divided by the ratio, e.g. width 400 at
					// ratio 2.0 gives 200. It is not clamped to the card height.
					img.height = (int) (img.width / abstractImage.aspectRatio);
					img.bottom = img.top + img.height;
				} else {
					// With a ratio of zero or less, the image fills the full inner height instead.
					img.bottom = atLeast(cardHeight - borderBottom - marginBottom - cardPaddingBottom, img.top);
					img.height = img.bottom - img.top;
				}

				break;
		}

		return img;
	}

	/**
	 * Generates a distilled metadata group based on the abstract template description. Conversion from dp/% strings to absolute pixel views/positions.
	 * Takes into account image property and dimensions, since the location of the metadata group is relative to the image position.
	 *
	 * The metadata group claims all of the free space left after the border/margin/padding values (and the image, where the
	 * blueprint places one beside or above it) are accounted for.
	 *
	 * @param abstractTemplate The abstract card template from which the distilled card template has been generated.
	 * @param distilledTemplate The distilled card template this metadata group is part of, being generated from {@code abstractTemplate}.
	 * @param metrics Display metrics for the device on which the distillation is taking place.
	 * @return A distilled metadata group matching the abstract template description.
	 */
	private static DistilledCardTemplate.DistilledMetadataGroup distillMetadata(CardTemplate abstractTemplate, DistilledCardTemplate distilledTemplate, DisplayMetrics metrics) {
		CardTemplateDescriptor.MetadataGroup metadataGroup = abstractTemplate.getMetadataGroup();
		int cardWidth = distilledTemplate.width,
			cardHeight = distilledTemplate.height;
		DistilledCardTemplate.DistilledTemplateImage image = distilledTemplate.image;

		int borderLeft = distilledTemplate.borderLeft.stroke,
			borderTop = distilledTemplate.borderTop.stroke,
			borderRight = distilledTemplate.borderRight.stroke,
			borderBottom = distilledTemplate.borderBottom.stroke,
			cardPaddingLeft = distilledTemplate.paddingLeft,
			cardPaddingRight = distilledTemplate.paddingRight,
			cardPaddingTop = distilledTemplate.paddingTop,
			cardPaddingBottom = distilledTemplate.paddingBottom;

		// Metadata margins resolve against the internal size, meaning the card minus borders and
		// padding, as the image margins do.
		int marginLeft = UiUtils.dimensionalStringToPx(metadataGroup.margins.get(CardTemplate.Layout.LEFT), 0, distilledTemplate.internalWidth, metrics);
		int marginTop = UiUtils.dimensionalStringToPx(metadataGroup.margins.get(CardTemplate.Layout.TOP), 0, distilledTemplate.internalHeight, metrics);
		int marginRight = UiUtils.dimensionalStringToPx(metadataGroup.margins.get(CardTemplate.Layout.RIGHT), 0, distilledTemplate.internalWidth, metrics);
		int marginBottom = UiUtils.dimensionalStringToPx(metadataGroup.margins.get(CardTemplate.Layout.BOTTOM), 0, distilledTemplate.internalHeight, metrics);

		DistilledCardTemplate.DistilledMetadataGroup metadata = new DistilledCardTemplate.DistilledMetadataGroup();

		/*
		 * Synchronize metadata boundaries according to the provided blueprint.
		 */
		switch(abstractTemplate.getBlueprint())
		{
			case METADATA_ONLY:
			// With no image beside or above it, the metadata group fills the card's inner box, the
			// same box a full image would use. With FULL_IMAGE the two overlap.
			case FULL_IMAGE:
				metadata.left    =  borderLeft   + marginLeft   + cardPaddingLeft;
				metadata.top     =  borderTop    + marginTop    + cardPaddingTop;
				metadata.right   = atLeast(cardWidth  - borderRight  - marginRight    - cardPaddingRight,   metadata.left);
				metadata.bottom  = atLeast(cardHeight - borderBottom - marginBottom   - cardPaddingBottom, metadata.top);
				metadata.width   = metadata.right - metadata.left;
				metadata.height  = metadata.bottom - metadata.top;
				break;
			
			case IMAGE_ON_LEFT:
				// The metadata starts after the image's right edge plus the image's own right
				// margin and its own left margin. The card padding is not added here because
				// image.right already includes it.
				metadata.left    = image.right + (abstractTemplate.getImage() == null ? 0 : UiUtils.dimensionalStringToPx(abstractTemplate.getImage().margins.get(CardTemplate.Layout.RIGHT), 0, distilledTemplate.internalWidth, metrics)) + marginLeft;
				metadata.top     = borderTop + marginTop + cardPaddingTop;
				metadata.bottom  = atLeast(cardHeight - borderBottom - marginBottom - cardPaddingBottom, metadata.top);
				metadata.right   = atLeast(cardWidth - borderRight - marginRight - cardPaddingRight, metadata.left);
				metadata.width   = metadata.right - metadata.left;
				metadata.height  = metadata.bottom - metadata.top;
				break;

			case IMAGE_ON_RIGHT:
				metadata.left = borderLeft + marginLeft + cardPaddingLeft;
				metadata.top = borderTop + marginTop + cardPaddingTop;
				metadata.bottom = atLeast(cardHeight - borderBottom - marginBottom  - cardPaddingBottom, metadata.top);
				// The metadata ends before the image's left edge minus the image's left margin and
				// its own right margin. It is clamped to its left edge, so it never gets a
				// negative width.
				metadata.right = atLeast(image.left - (abstractTemplate.getImage() == null ? 0 : UiUtils.dimensionalStringToPx(abstractTemplate.getImage().margins.get(CardTemplate.Layout.LEFT), 0, distilledTemplate.internalWidth, metrics)) - marginRight, metadata.left);
				metadata.width = metadata.right - metadata.left;
				metadata.height = metadata.bottom - metadata.top;
				break;

			case IMAGE_ON_TOP:
				metadata.left = borderLeft + marginLeft + cardPaddingLeft;
				// The metadata is placed below the image with both the image's bottom margin and
				// its own top margin as the gap.
				metadata.top = image.bottom + (abstractTemplate.getImage() == null ? 0 : UiUtils.dimensionalStringToPx(abstractTemplate.getImage().margins.get(CardTemplate.Layout.BOTTOM), 0, distilledTemplate.internalHeight, metrics)) + marginTop;
				metadata.right = atLeast(cardWidth - borderRight - marginRight - cardPaddingRight, metadata.left);
				metadata.bottom = atLeast(cardHeight - borderBottom - marginBottom - cardPaddingBottom, metadata.top);
				metadata.width = metadata.right - metadata.left;
				metadata.height = metadata.bottom - metadata.top;
				break;

			// Unknown blueprints leave the metadata position and size at their defaults; the image
			// code treats these as image-on-top.
			default:
				break;
		}

		// Paddings are resolved against the card's internal size, not the group's size, and after
		// the switch because only the text fields use them.
		metadata.paddingLeft = UiUtils.dimensionalStringToPx(metadataGroup.padding.get(CardTemplate.Layout.LEFT), 0, distilledTemplate.internalWidth, metrics);
		metadata.paddingRight = UiUtils.dimensionalStringToPx(metadataGroup.padding.get(CardTemplate.Layout.RIGHT), 0, distilledTemplate.internalWidth, metrics);
		metadata.paddingTop = UiUtils.dimensionalStringToPx(metadataGroup.padding.get(CardTemplate.Layout.TOP), 0, distilledTemplate.internalHeight, metrics);
		metadata.paddingBottom = UiUtils.dimensionalStringToPx(metadataGroup.padding.get(CardTemplate.Layout.BOTTOM), 0, distilledTemplate.internalHeight, metrics);

		// The text fields need the group's width, height and padding, so the group must be fully
		// sized first. A null field spec gives a null field.
		metadata.field1 = distillTextField(metadataGroup.field1, metadata, metrics);
		metadata.field2 = distillTextField(metadataGroup.field2, metadata, metrics);
		metadata.field3 = distillTextField(metadataGroup.field3, metadata, metrics);

		metadata.align = metadataGroup.align;
		metadata.backgroundColor = metadataGroup.backgroundColor;

		return metadata;

	}

	/**
	 * Builds a distilled text field sized inside the given metadata group, or returns null when
	 * textField is null.
	 */
	private static DistilledCardTemplate.DistilledTextField distillTextField(CardTemplateDescriptor.TextField textField, DistilledCardTemplate.DistilledMetadataGroup parent, DisplayMetrics metrics) {
		int parentWidth = parent.width,
			parentHeight = parent.height;

		DistilledCardTemplate.DistilledTextField df = null;

		/* Margins and paddings are resolved against the parent group size.
		 * The width is given by subtracting the field margins and the parent padding from the parent container width.
		 * Alignment, font and colors are transferred one-to-one from the abstract text field.
		 */
		if(textField != null) {
			df = new DistilledCardTemplate.DistilledTextField();
			df.marginLeft = UiUtils.dimensionalStringToPx(textField.margins.get(CardTemplate.Layout.LEFT), 0, parentWidth, metrics);
			df.marginRight = UiUtils.dimensionalStringToPx(textField.margins.get(CardTemplate.Layout.RIGHT), 0, parentWidth, metrics);
			df.marginTop = UiUtils.dimensionalStringToPx(textField.margins.get(CardTemplate.Layout.TOP), 0, parentHeight, metrics);
			df.marginBottom = UiUtils.dimensionalStringToPx(textField.margins.get(CardTemplate.Layout.BOTTOM), 0, parentHeight, metrics);
			df.paddingLeft = UiUtils.dimensionalStringToPx(textField.padding.get(CardTemplate.Layout.LEFT), 0, parentWidth, metrics);
			df.paddingRight = UiUtils.dimensionalStringToPx(textField.padding.get(CardTemplate.Layout.RIGHT), 0, parentWidth, metrics);
			df.paddingTop = UiUtils.dimensionalStringToPx(textField.padding.get(CardTemplate.Layout.TOP), 0, parentHeight, metrics);
			df.paddingBottom = UiUtils.dimensionalStringToPx(textField.padding.get(CardTemplate.Layout.BOTTOM), 0, parentHeight, metrics);

			// This width is not clamped and can go negative when margins and padding exceed the
			// group width.
			df.width = parentWidth - df.marginLeft - df.marginRight - parent.paddingLeft - parent.paddingRight;
			df.align = textField.align;

			df.fontFace = textField.fontFace;

			// Only the leading integer of the font size is kept, and it is read as sp; a spec that
			// does not match gives 0.
			df.fontSize = dipToSp(textField.fontSize);
			df.fontColor = textField.fontColor;

			// Take into consideration 'leading' and 'letter-spacing'
			if(!textField.leading.equals("auto")) {
				// The extra line height is (leading - 1.2) times the font size in px, e.g. leading
				// 1.5 at 20px gives (0.3 * 20) = 6. A leading of 1.2 adds nothing, and values
				// below 1.2 give a negative amount.
				df.addedLineHeight = (int)((Double.parseDouble(textField.leading) - 1.2) * UiUtils.dimensionalStringToPx(df.fontSize + "sp", 0, parentHeight, metrics));
			} else {
				df.addedLineHeight = 0;
			}
			// The extra leading is applied as additional top margin. Because addedLineHeight can
			// be negative, this can shrink the margin.
			df.marginTop += df.addedLineHeight;

			if(!textField.letterSpacing.equals("auto")) {
				int fontSizePx = UiUtils.dimensionalStringToPx(textField.fontSize, 0, parentHeight, metrics);
				// Letter spacing is expressed in font-size units, e.g. 2px spacing on a 20px font
				// gives 0.1. A font size that resolves to 0 px makes this a division by zero in
				// float arithmetic.
				df.letterSpacing = (float) UiUtils.dimensionalStringToPx(textField.letterSpacing, 0, parentHeight, metrics) / (float) fontSizePx;
			} else {
				df.letterSpacing = 0;
			}

			df.backgroundColor = textField.backgroundColor;
		}

		return df;
	}

	private static int nonNeg(int dimension) {
		return Math.max(0, dimension);
	}

	private static int atLeast(int dimension, int gap) {
		return Math.max(dimension, gap);
	}

	private static int dipToSp(String fontSpec) {
		Matcher m = UiUtils.DIMENSION_UNIT_PATTERN.matcher(fontSpec);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}
}
