/*
 * Turns an article's XML description into an ArticleDescriptor by streaming it through a SAX
 * parser and a hand-written state machine. The entry method builds the parser, feeds the stream to
 * ArticleHandler and returns the descriptor that the handler filled. ArticleHandler keeps one
 * State value for its place in the tree: begin-element events move to a child state, read
 * attributes into the model or skip the element, and end-element events store the element's text
 * or step back to the parent state. Overlays are built on a stack so container overlays can hold
 * nested children, while separate fields hold the asset, binding, action containers and slideshow
 * layout being assembled. Only content, bounds and assets matching the article's single
 * orientation are kept.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.AdOverlay;
import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.AudioOverlay;
import com.adobe.dpspubs.inspire.articlemodel.BaseOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.BindableOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ButtonOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ChangeStateOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.HorizontalJustification;
import com.adobe.dpspubs.inspire.articlemodel.HyperlinkOverlay;
import com.adobe.dpspubs.inspire.articlemodel.IOverlayActionContainer;
import com.adobe.dpspubs.inspire.articlemodel.ImageOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ImagePanOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ImageSequenceOverlay;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.articlemodel.MatchOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.NextStateOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.OverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.OverlayActionGroup;
import com.adobe.dpspubs.inspire.articlemodel.OverlayEvent;
import com.adobe.dpspubs.inspire.articlemodel.PanoramaOverlay;
import com.adobe.dpspubs.inspire.articlemodel.PauseOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.PlaySlideshowOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.RasterAsset;
import com.adobe.dpspubs.inspire.articlemodel.ResetOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior;
import com.adobe.dpspubs.inspire.articlemodel.SetPropertyOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.SleepOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.StartOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.StopOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.SupportedOrientations;
import com.adobe.dpspubs.inspire.articlemodel.VerticalJustification;
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.articlemodel.WebviewOverlay;
import com.adobe.dpspubs.inspire.model.enums.Orientation;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.utils.Version;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Internal class for parsing a folio.xml file and converting it to the
 * internal model
 */
final class FolioXmlSaxParser extends AbstractXmlSaxParser {

	/**
	 * Builds a namespace-aware SAX parser with loading of external general and parameter entities
	 * switched off. Each feature is set in its own try block, so a parser that rejects one feature
	 * is still created and returned with whatever settings it accepted.
	 */
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
		}
		catch (SAXException e) { /* Not much point in failing for a missing feature */ }

		// Never resolve external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (SAXException | ParserConfigurationException e) { /* Feature not supported by this parser */ }
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException | ParserConfigurationException e) { /* Feature not supported by this parser */ }

		return factory.newSAXParser();
	}

	/**
	 * Parses the whole stream and returns the descriptor that ArticleHandler filled while events
	 * arrived. Checked configuration, SAX and I/O failures are all rewrapped as
	 * ArticleReaderException, while runtime exceptions raised inside the handler, such as
	 * NumberFormatException from Integer.parseInt on a missing numeric attribute, pass through
	 * unwrapped. The finally block hands the input to close on every path, success or failure, so
	 * the caller gives up the stream when calling this.
	 */
	static ArticleDescriptor parseArticleFolioXmlToInternalModel(InputStream inArticleXml, Uri rootUri) throws ArticleReaderException{
		try {
			SAXParser parser = instantiateParser();
			ArticleHandler handler = new ArticleHandler(rootUri);
			// parse returns only after every event of the document has been delivered, so the
			// descriptor read on the next line is complete.
			parser.parse(inArticleXml, handler);
			return handler._articleDescriptor;
		}
		catch (ParserConfigurationException e) {
			throw new ArticleReaderException(e);
		}
		catch (SAXException e) {
			throw new ArticleReaderException(e);
		}
		catch (IOException e) {
			throw new ArticleReaderException(e);
		}
		finally {
			close(inArticleXml);
		}
	}

	/**
	 * Main parsing code
	 */
	static final class ArticleHandler extends BaseHandler {

		/**
		 * Internal state used to track the current location in the XML data while parsing.
		 */
		private enum State {
			WANT_FOLIO_TAG,
			INSIDE_FOLIO_TAG,
			INSIDE_FOLIO_METADATA_TAG,
			INSIDE_TARGET_DIMENSIONS_TAG,
			INSIDE_CONTENT_STACKS_TAG,
			INSIDE_CONTENT_STACK_TAG,
			INSIDE_CONTENT_TAG,
			INSIDE_PREVIEWS_TAG,
			INSIDE_REGIONS_TAG,
			INSIDE_REGION_TAG,
			INSIDE_ASSETS_TAG,
			INSIDE_ASSET_TAG,
			INSIDE_OVERLAYS_TAG,
			INSIDE_OVERLAY_TAG,
			INSIDE_OVERLAY_DATA_TAG,
			INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG,
			INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG,
			INSIDE_TOC_TAG,
			INSIDE_REGION_METADATA_TAG,
			INSIDE_CONTAINER_STATES_TAG,
			INSIDE_CONTAINER_STATE_TAG,
			INSIDE_CONTAINER_EVENTHANDLING_TAG,
			INSIDE_CONTAINER_CHILDREN_TAG,
			INSIDE_BINDINGS_TAG,
			INSIDE_ONEVENT_TAG,
			INSIDE_IMAGEPAN_INITVIEWPORT_TAG,
			INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG,
			INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG,
			INSIDE_IMAGEPAN_ANCHORPOINT_TAG,
			INSIDE_SLIDESHOW_LAYOUT_TAG,
			INSIDE_SLIDESHOW_BOUNDS_TAG,
			INSIDE_SLIDESHOW_BUTTONS_TAG,
			INSIDE_SLIDESHOW_BUTTON_TAG,
			INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG
		}
		/**
		 * Every begin and end event is dispatched on this value; each child element that moves to
		 * a deeper state must move it back to its parent state when it ends, or later siblings are
		 * read in the wrong state.
		 */
		private State _state = State.WANT_FOLIO_TAG;
		/**
		 * Replaced by the two-argument constructor when an existing descriptor is to be filled.
		 */
		private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();

		/**
		 * Used to track overlays as they're constructed as the folio is parsed.
		 * It's a stack to enable nested overlays.
		 */
		private static final class OverlayAndType {
			Overlay _overlay;
			/**
			 * Stored beside the overlay so the data handlers can switch on the declared type and
			 * cast the overlay to the matching class.
			 */
			OverlayType _type;

			OverlayAndType(Overlay overlay, OverlayType type) {
				_overlay = overlay;
				_type = type;
			}
		}
		/**
		 * The top entry is the overlay whose tags are being read. A container's children are
		 * pushed above it while they are open and popped onto its children list when they close,
		 * so the stack depth equals the number of open overlay tags.
		 */
		private final Stack<OverlayAndType> _overlays = new Stack<>();

		/**
		 * Used to track the current item while parsing assets
		 */
		private ContentStackAsset _asset;

		/**
		 * Used to track the current items while parsing overlays
		 */
		private String _containerState;
		/**
		 * The onevent binding being built; it is added to the overlay's bindings only when its end
		 * tag arrives, after all its actions are attached.
		 */
		private OnEventOverlayBinding _onEventBinding;
		/**
		 * Action containers for the open onevent: the binding sits at the bottom and each open
		 * action group is pushed above it, so a new action always goes to the innermost open
		 * container.
		 */
		private Stack<IOverlayActionContainer> _bindingActionContainers = new Stack<>();
		/**
		 * Overlay asset whose attributes were read at its start tag and whose source text
		 * completes it at the end tag; null when the asset belongs to the other orientation, in
		 * which case the end handlers ignore it.
		 */
		private OverlayAsset _overlayAsset;
		/**
		 * Layout being filled for the slideshow's matching orientation; it is attached to the
		 * overlay and set back to null when the layout tag closes.
		 */
		private SlideshowOverlay.Layout _slideshowLayout;

		/**
		 * Used to track additional information about current state
		 */
		private Uri _rootUri;
		/**
		 * Next free slot in the current panorama's asset array. It is reset to zero each time a
		 * panorama overlay starts, so each panorama fills its own array from the first slot.
		 */
		private int _panoramaAssetCount = 0;

		ArticleHandler(Uri rootUri) {
			_rootUri = rootUri;
		}

		/**
		 * Fills the given descriptor instead of a new one (OverlaysXmlSaxParser).
		 */
		ArticleHandler(Uri rootUri, ArticleDescriptor ad) {
			_rootUri = rootUri;
			_articleDescriptor = ad;
		}

		/**
		 * Reads the root attributes into the descriptor. Only LANDSCAPE_ONLY maps to a landscape
		 * article; every other supported-orientation value gives a portrait article, and that
		 * choice then decides which bounds, assets and layouts the rest of the parse keeps.
		 */
		private static void parseFolioAttributes(Attributes attributes, ArticleDescriptor fd) throws SAXException {
			fd.entityId = attributes.getValue("id");
			fd.formatVersion = Version.fromString(attributes.getValue("version"));

			SupportedOrientations orientations = SupportedOrientations.fromString(attributes.getValue("orientation"));
			fd.orientation = (orientations == SupportedOrientations.LANDSCAPE_ONLY) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
			if (fd.orientation == null) {
				throw new SAXException("Supported orientations is a required attribute.");
			}

			// Compared after the orientation is set; a folio whose format version is below the
			// application's minimum aborts the whole parse.
			if (fd.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
				throw new SAXException("Folio version is no longer supported.");
			}
		}

		/**
		 * Width and height are parsed before the duplicate check, so a missing or non-numeric
		 * attribute throws NumberFormatException first. Example: wideDimension 1024 and
		 * narrowDimension 768 give a 1024x768 dimension in a landscape article and 768x1024 in a
		 * portrait one, which relies on the folio tag having set the orientation already.
		 */
		private static void parseTargetDimensionAttributes(Attributes attributes, ArticleDescriptor ad) throws SAXException {
			int wide = Integer.parseInt(attributes.getValue("wideDimension"));
			int narrow = Integer.parseInt(attributes.getValue("narrowDimension"));
			// Only one target size per article is allowed; a second targetDimension element
			// throws.
			if (ad.dimensions != null) {
				throw new SAXException("Multiple dimensions not supported in article folios");
			}
			ad.dimensions = (ad.orientation == Orientation.LANDSCAPE) ? new Dimension(wide, narrow) : new Dimension(narrow, wide);
		}

		/**
		 * The id replaces the one taken from the folio tag. smoothScrolling is read as a
		 * supported-orientations value: any parseable value other than NONE turns smooth scrolling
		 * on, an unparseable one turns it off, and an absent one leaves the descriptor's current
		 * value. layout replaces the layout policy only when present.
		 */
		private static void parseArticleAttributes(Attributes attributes, ArticleDescriptor ad) {
			String id = attributes.getValue("id");
			ad.entityId = id;

			String smoothScrolling = attributes.getValue("smoothScrolling");
			if (smoothScrolling != null) {
				try {
					ad.isSmoothscrolling = SupportedOrientations.fromString(smoothScrolling)
							!= SupportedOrientations.NONE;
				}
				catch (IllegalArgumentException e) {
					ad.isSmoothscrolling = false;
				}
			}

			String layout = attributes.getValue("layout");
            if (layout != null) {
                ad.layoutPolicy = LayoutType.fromString(layout);
            }
		}

		/**
		 * Needs an open asset, otherwise it throws UnsupportedOperationException. Renditions are
		 * filed by role: no role or "content" fills the content slot, "scrubber" and "thumbnail"
		 * fill their own slots, a second rendition for an already filled slot throws, and any
		 * other role is dropped without error.
		 */
		private void parseAssetRenditionAttributes(Attributes attributes) throws SAXException {
			if (_asset == null) {
				throw new UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
			}

			AssetRendition rendition = new AssetRendition();
			rendition.type = AssetType.fromString(attributes.getValue("type"));
			rendition.source = attributes.getValue("source");
			// The URI is resolved before the null check on the next lines, which then rejects a
			// rendition without a source.
			rendition.uri = resolveAssetUri(_rootUri, rendition.source);
			if (rendition.source == null) {
				throw new SAXException("Missing source attribute for asset rendition");
			}

			rendition.includesOverlays = convertToBoolean(attributes.getValue("includesOverlays"));
			rendition.size = new Dimension(
					convertToInt(attributes.getValue("width")),
					convertToInt(attributes.getValue("height")));
			rendition.paginated = convertToBoolean(attributes.getValue("paginated"));

			String role = attributes.getValue("role");
			if ((role == null) || role.equals("content")) {
				if (_asset.content != null) {
					throw new SAXException("Duplicate content rendition in asset tag");
				}
				_asset.content = rendition;
			}
			else if (role.equals("scrubber")) {
				if (_asset.scrubber != null) {
					throw new SAXException("Duplicate scrubber rendition in asset tag");
				}
				_asset.scrubber = rendition;
			}
			else if (role.equals("thumbnail")) {
				if (_asset.thumbnail != null) {
					throw new SAXException("Duplicate thumbnail rendition in asset tag");
				}
				_asset.thumbnail = rendition;
			}
		}

		/**
		 * Creates the model object named by the type attribute and pushes it, so the bounds, data
		 * and children tags that follow attach to it. Ad overlays also take their provider from an
		 * attribute, and a panorama resets the asset counter. A type the switch does not list
		 * throws.
		 */
		private void parseOverlayAttributes(Attributes attributes) throws SAXException {
			String id = attributes.getValue("id");
			OverlayType type = OverlayType.fromString(attributes.getValue("type"));
			Overlay overlay;

			switch (type) {
				case AD: {
					AdOverlay ad = new AdOverlay(id);
					ad.provider = attributes.getValue("provider");
					overlay = ad;
					break;
				}

				case AUDIO: overlay = new AudioOverlay(id); break;

				case BUTTON: overlay = new ButtonOverlay(id); break;

				case CONTAINER: overlay = new ContainerOverlay(id); break;

				case HYPERLINK: overlay = new HyperlinkOverlay(id); break;

				case IMAGE: overlay = new ImageOverlay(id); break;

				case IMAGE_PAN: overlay = new ImagePanOverlay(id); break;

				case IMAGE_SEQUENCE: overlay = new ImageSequenceOverlay(id); break;

				case PANORAMA:
					overlay = new PanoramaOverlay(id);
					_panoramaAssetCount = 0;
					break;

				case SLIDESHOW: overlay = new SlideshowOverlay(id); break;

				case VIDEO:  overlay = new VideoOverlay(id);break;

				case WEBVIEW:  overlay = new WebviewOverlay(id);break;

				default: throw new SAXException("Unexpected overlay type");
			}

			// The id is passed to the constructors and also set on the base field here, so every
			// overlay type ends up with it.
			overlay.id = id;
			_overlays.push(new OverlayAndType(overlay, type));
		}

		/**
		 * Only image sequences read attributes on the data tag. clockwise is inverted into
		 * reverseImageOrder, so clockwise="true" stores false and clockwise="false" stores true; a
		 * reverseImageOrder element inside the data can still overwrite it later.
		 */
		private void parseDataAttributes(Attributes attributes) {
			String clockwiseStr;
			OverlayType currentOverlayType = _overlays.peek()._type;

			switch(currentOverlayType) {
				case IMAGE_SEQUENCE: {
					clockwiseStr = attributes.getValue("clockwise");
					ImageSequenceOverlay imageSequence = (ImageSequenceOverlay)_overlays.peek()._overlay;
					imageSequence.reverseImageOrder = !convertToBoolean(clockwiseStr);
					break;
				}

			}
		}

		/**
		 * In each state the expected child names either move to a deeper state, fill the model
		 * from attributes, or keep the state, and anything unexpected goes to skipTag. Every state
		 * change made here has a matching case in onEndElement that undoes it.
		 */
		@Override protected void onBeginElement(String name, Attributes attributes) throws SAXException {
			switch(_state) {
			case WANT_FOLIO_TAG:
				if (name.equals("folio")) {
					parseFolioAttributes(attributes, _articleDescriptor);
					_state = State.INSIDE_FOLIO_TAG;
				}
				else if (name.equals("overlays")) {
					// Documents may also begin with an <overlays> tag instead of a <folio> tag.
					_state = State.INSIDE_OVERLAYS_TAG;
				}
				else {
					throw new SAXException("Expected either folio or overlays tag");
				}
			    break;

			case INSIDE_FOLIO_TAG:
				if (name.equals("metadata")) {
					_state = State.INSIDE_FOLIO_METADATA_TAG;
				}
				else if (name.equals("targetDimensions")) {
					_state = State.INSIDE_TARGET_DIMENSIONS_TAG;
				}
				else if (name.equals("contentStacks")) {
					_state = State.INSIDE_CONTENT_STACKS_TAG;
				}
				else {
					// Ignore anything else during this phase
					skipTag(name);
				}
			    break;

			case INSIDE_TARGET_DIMENSIONS_TAG:
				// Each targetDimension sets the article size while the state stays put, so the
				// close of targetDimensions can return to the folio state.
				if (name.equals("targetDimension")) {
					parseTargetDimensionAttributes(attributes, _articleDescriptor);
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_CONTENT_STACKS_TAG:
				if (name.equals("contentStack")) {
					// The content stack's attributes fill article-level fields of the same
					// descriptor that the folio tag filled.
					parseArticleAttributes(attributes, _articleDescriptor);
					_state = State.INSIDE_CONTENT_STACK_TAG;
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_CONTENT_STACK_TAG:
				if (name.equals("content")) {
					_state = State.INSIDE_CONTENT_TAG;
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_CONTENT_TAG:
				if (name.equals("previews")) {
					_state = State.INSIDE_PREVIEWS_TAG;
				}
				else if (name.equals("regions")) {
					_state = State.INSIDE_REGIONS_TAG;
				}
				else if (name.equals("assets")) {
					_state = State.INSIDE_ASSETS_TAG;
				}
				else if (name.equals("overlays")) {
					_state = State.INSIDE_OVERLAYS_TAG;
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_ASSETS_TAG:
				if (name.equals("asset")) {
					// An asset flagged landscape is kept only in a landscape article and an
					// unflagged one only in a portrait article. Example: landscape="true" in a
					// portrait article is skipped, so no ContentStackAsset is created for it.
					boolean isLandscape = convertToBoolean(attributes.getValue("landscape"));
					if ((!isLandscape && _articleDescriptor.orientation == Orientation.LANDSCAPE)
							|| (isLandscape && _articleDescriptor.orientation == Orientation.PORTRAIT)) {
						skipTag(name);
					}
					else {
						_asset = new ContentStackAsset();
						_state = State.INSIDE_ASSET_TAG;
					}
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_ASSET_TAG:
				if (name.equals("assetRendition")) {
					// Renditions keep the state at INSIDE_ASSET_TAG; the asset is checked and
					// stored when the asset tag itself closes.
					parseAssetRenditionAttributes(attributes);
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_OVERLAYS_TAG:
				if (name.equals("overlay")) {
					// Top-level overlays and nested container children both enter
					// INSIDE_OVERLAY_TAG; onEndElement tells them apart by what remains on the
					// overlay stack after popping.
					parseOverlayAttributes(attributes);
					_state = State.INSIDE_OVERLAY_TAG;
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_PREVIEWS_TAG:
				if (name.equals("toc")) {
					_state = State.INSIDE_TOC_TAG;
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_REGIONS_TAG:
				if (name.equals("region")) {
					_state = State.INSIDE_REGION_TAG;
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_REGION_TAG:
				if (name.equals("metadata")) {
					_state = State.INSIDE_REGION_METADATA_TAG;
				}
				else {
					skipTag(name);
				}
			    break;

			case INSIDE_OVERLAY_TAG:
				// Only the bounds element matching the article's orientation changes state. An
				// overlay with no bounds for that orientation keeps null bounds and is dropped
				// when it closes.
				if (name.equals("portraitBounds")) {
					if (_articleDescriptor.orientation == Orientation.PORTRAIT) {
						_state = State.INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG;
					}
					else {
						skipTag(name);  // skip portrait bounds in a landscape article
					}
				}
				else if (name.equals("landscapeBounds")) {
					if (_articleDescriptor.orientation == Orientation.LANDSCAPE) {
						_state = State.INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG;
					}
					else {
						skipTag(name);  // skip landscape bounds in a portrait article
					}
				}
				else if (name.equals("data")) {
					parseDataAttributes(attributes);
					_state = State.INSIDE_OVERLAY_DATA_TAG;
				}
				else {
					skipTag(name);
				}
				break;

            case INSIDE_OVERLAY_DATA_TAG:
                if(name.equals("DPSInternal_AltTextForAutomation")) {
                    // Read when the tag ends
                    break;
                }

                // Child tags of data go to the start handler for the overlay's type, which may
                // enter a nested state or read an overlay asset. Hyperlink, video and webview
                // overlays have no start handler, so their children neither change state nor get
                // skipped, and their text is read when each child ends.
                OverlayType currentOverlayType = _overlays.peek()._type;
                switch (currentOverlayType) {
                    case AD:
                        handleAdDataStartTag(name, attributes, (AdOverlay)_overlays.peek()._overlay);
                        break;
                    case AUDIO:
                        handleAudioDataStartTag(name, attributes, (AudioOverlay)_overlays.peek()._overlay);
                        break;
                    case BUTTON:
                        handleButtonDataStartTag(name, attributes, (ButtonOverlay)_overlays.peek()._overlay);
                        break;
                    case CONTAINER:
                        handleContainerDataStartTag(name, attributes, (ContainerOverlay)_overlays.peek()._overlay);
                        break;
                    case IMAGE:
                        handleImageDataStartTag(name, attributes, (ImageOverlay)_overlays.peek()._overlay);
                        break;
                    case IMAGE_PAN:
                        handleImagePanDataStartTag(name, attributes, (ImagePanOverlay)_overlays.peek()._overlay);
                        break;
                    case IMAGE_SEQUENCE:
                        handleImageSequenceDataStartTag(name, attributes, (ImageSequenceOverlay)_overlays.peek()._overlay);
                        break;
                    case PANORAMA:
                        handlePanoramaDataStartTag(name, attributes, (PanoramaOverlay)_overlays.peek()._overlay);
                        break;
                    case SLIDESHOW:
                        handleSlideshowDataStartTag(name, attributes, (SlideshowOverlay)_overlays.peek()._overlay);
                        break;
                }
                break;

			case INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG:
			case INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG:
				// Only one rectangle per overlay is accepted; a second one throws with the state
				// name in the message.
				if (name.equals("rectangle")) {
					OverlayAndType overlayAndType = _overlays.peek();
					Rect bounds = parseRectangleAttributes(attributes);
					if (overlayAndType._overlay.bounds != null) {
						throw new SAXException("Duplicate " + _state + " tags");
					}
					overlayAndType._overlay.bounds = bounds;
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_CONTAINER_STATES_TAG:
				if (name.equals("state")) {
					// Each state needs an id, since the items below are stored under it.
					_containerState = attributes.getValue("id");
					if (_containerState == null) {
						throw new SAXException("ID attribute is required in container overlay state items");
					}
					_state = State.INSIDE_CONTAINER_STATE_TAG;
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_CONTAINER_STATE_TAG:
				if (name.equals("item")) {
					// Item ids are collected in a set per state id, created on the first item, so
					// a repeated id counts once and two state elements with the same id merge
					// their items.
					ContainerOverlay container = (ContainerOverlay)_overlays.peek()._overlay;
					String id = attributes.getValue("id");
					Set<String> items = container.overlayStates.get(_containerState);
					if (items == null) {
						items = new HashSet<>();
						container.overlayStates.put(_containerState, items);
					}
					items.add(id);
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_BINDINGS_TAG:
				// A match binding needs a non-empty attr and set, and a non-null value and to,
				// which may be empty strings; target and else are optional and may stay null.
				if (name.equals("match")) {
					BindableOverlay container = (BindableOverlay)_overlays.peek()._overlay;
					MatchOverlayBinding match = new MatchOverlayBinding();
					match.target = attributes.getValue("target");
					match.attributeToMatch = attributes.getValue("attr");
					match.valueToMatch = attributes.getValue("value");
					match.attributeToSet = attributes.getValue("set");
					match.valueToSetIfMatch = attributes.getValue("to");
					match.valueToSetIfNoMatch = attributes.getValue("else");

					if (Strings.isNullOrEmpty(match.attributeToMatch)
							|| Strings.isNullOrEmpty(match.attributeToSet)
							|| (match.valueToMatch == null)
							|| (match.valueToSetIfMatch == null)) {
						throw new SAXException("Missing required attribute on match binding");
					}
					container.bindings.add(match);
				}
				else if (name.equals("onevent")) {
					String eventName = attributes.getValue("name");
					if (eventName == null) {
						throw new SAXException("Missing name attribute for onevent binding");
					}
					else {
						// Each onevent starts a fresh action-container stack with the binding at
						// the bottom, and the actions and action groups read in INSIDE_ONEVENT_TAG
						// attach to it.
						OnEventOverlayBinding.Type eventType = OnEventOverlayBinding.Type.fromString(eventName);
						_onEventBinding = new OnEventOverlayBinding(eventType);
						_onEventBinding.target = attributes.getValue("target");
						_bindingActionContainers.clear();
						_bindingActionContainers.push(_onEventBinding);
						_state = State.INSIDE_ONEVENT_TAG;
					}
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_CONTAINER_CHILDREN_TAG:
				// A nested overlay is pushed above its container; the container stays below it on
				// the stack until the child closes.
				if (name.equals("overlay")) {
					parseOverlayAttributes(attributes);
					_state = State.INSIDE_OVERLAY_TAG;
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_CONTAINER_EVENTHANDLING_TAG:
				if (name.equals("event")) {
					// Events are appended in document order to the container that is on top of the
					// overlay stack.
					ContainerOverlay container = (ContainerOverlay)_overlays.peek()._overlay;
					OverlayEvent e = new OverlayEvent();
					e.type = OverlayEvent.Type.fromString(attributes.getValue("type"));
					e.handler = OverlayEvent.Handler.fromString(attributes.getValue("handler"));
					e.reverseDirection = convertToBoolean(attributes.getValue("reverseDirection"));
					container.overlayEvents.add(e);

				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_ONEVENT_TAG:
				// The state stays INSIDE_ONEVENT_TAG for the whole nesting of action groups;
				// groups are tracked on _bindingActionContainers and popped by name at their end
				// tag, while each action is attached immediately.
				if (name.equals("action")) {
					handleActionTagAttributes(attributes);
				}
				else if (name.equals("actiongroup")) {
					handleActionGroupTagAttributes(attributes);
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_IMAGEPAN_INITVIEWPORT_TAG:
				if (name.equals("portraitBounds")) {
					_state = State.INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG;
				}
				else if (name.equals("landscapeBounds")) {
					_state = State.INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG;
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG:
			case INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG:
				if (name.equals("rectangle")) {
					// Both bounds states are entered regardless of orientation, and only here is
					// the rectangle of the matching one used; the rectangle in the other
					// orientation's bounds is skipped, and a second matching rectangle throws.
					if (((_articleDescriptor.orientation == Orientation.PORTRAIT) && (_state == State.INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG))
						|| (_articleDescriptor.orientation == Orientation.LANDSCAPE) && (_state == State.INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG)) {
						ImagePanOverlay overlay = (ImagePanOverlay) _overlays.peek()._overlay;
						Rect bounds = parseRectangleAttributes(attributes);
						if (overlay.initialViewport != null) {
							throw new SAXException("Duplicate " + _state + " tags");
						}
						overlay.initialViewport = bounds;
					}
					else {
						skipTag(name);
					}
				}
				else {
					skipTag(name);
				}
				break;


			case INSIDE_IMAGEPAN_ANCHORPOINT_TAG:
				// Each point element replaces the anchor point set by an earlier one.
				if (name.equals("point")) {
					ImagePanOverlay overlay = (ImagePanOverlay) _overlays.peek()._overlay;
					float x = convertToFloat(attributes.getValue("x"));
					float y = convertToFloat(attributes.getValue("y"));
					overlay.anchorPoint = new PointF(x, y);
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_SLIDESHOW_LAYOUT_TAG:
				if (name.equals("displayBounds")) {
					_state = State.INSIDE_SLIDESHOW_BOUNDS_TAG;
				}
				else if (name.equals("buttons")) {
					_state = State.INSIDE_SLIDESHOW_BUTTONS_TAG;
				}
				else {
					skipTag(name);
				}
				break;

            case INSIDE_SLIDESHOW_BOUNDS_TAG:
				if (name.equals("rectangle")) {
					// _slideshowLayout is non-null here because the layout state is entered only
					// together with creating a new layout.
					if (_slideshowLayout.displayBounds != null) {
						throw new SAXException("Duplicate bounds for slideshow layout");
					}
					_slideshowLayout.displayBounds = parseRectangleAttributes(attributes);
				}
				else {
					skipTag(name);
				}
				break;

            case INSIDE_SLIDESHOW_BUTTONS_TAG:
				if (name.equals("button")) {
					handleSlideshowButtonStartTag(name, attributes);
					_state = State.INSIDE_SLIDESHOW_BUTTON_TAG;
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_SLIDESHOW_BUTTON_TAG:
				if (name.equals("bounds")) {
					_state = State.INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG;
				}
				else {
					skipTag(name);
				}
				break;

			case INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG:
				if (name.equals("rectangle")) {
					// Bounds belong to the button most recently added by
					// handleSlideshowButtonStartTag; a second rectangle for the same button
					// throws.
					List<SlideshowOverlay.Button> buttons = _slideshowLayout.buttons;
					if ((buttons == null) || _slideshowLayout.buttons.isEmpty()) {
						throw new SAXException("Internal error: parsing button bounds without current button?");
					}
					SlideshowOverlay.Button button = buttons.get(_slideshowLayout.buttons.size()-1);
					if (button.bounds != null) {
						throw new SAXException("Duplicate bounds for slideshow button");
					}
					button.bounds = parseRectangleAttributes(attributes);
				}
				else {
					skipTag(name);
				}
				break;
			}
		}

		/**
		 * Cases that check the name wait for their own closing tag, because the closes of children
		 * handled without a state change, such as renditions, rectangles and metadata fields,
		 * arrive in the same state. Cases that change state unconditionally treat any end tag seen
		 * in that state as their own close.
		 */
		@Override
		protected void onEndElement(String name, CharSequence text) throws SAXException {
			switch (_state) {
			case INSIDE_FOLIO_TAG:
				// Closing the root returns to the starting state.
				_state = State.WANT_FOLIO_TAG;
			    break;

			case INSIDE_FOLIO_METADATA_TAG:
				if (name.equals("metadata")) {
					_state = State.INSIDE_FOLIO_TAG;
				}
			    break;

			case INSIDE_TARGET_DIMENSIONS_TAG:
				if (name.equals("targetDimensions")) {
					_state = State.INSIDE_FOLIO_TAG;
				}
			    break;

			case INSIDE_CONTENT_STACKS_TAG:
				_state = State.INSIDE_FOLIO_TAG;
			    break;

			case INSIDE_CONTENT_STACK_TAG:
				_state = State.INSIDE_CONTENT_STACKS_TAG;
			    break;

			case INSIDE_CONTENT_TAG:
				_state = State.INSIDE_CONTENT_STACK_TAG;
			    break;

			case INSIDE_PREVIEWS_TAG:  // fall through
			case INSIDE_REGIONS_TAG:
			case INSIDE_ASSETS_TAG:
			case INSIDE_OVERLAYS_TAG:
				// When the document root is overlays rather than folio, its close also lands here,
				// since both kinds of overlays list share the INSIDE_OVERLAYS_TAG state.
				_state = State.INSIDE_CONTENT_TAG;
			    break;

			case INSIDE_ASSET_TAG:
				if (name.equals("asset")) {
					// Only the content rendition is required; the asset list is created on first
					// use, and _asset is cleared so a rendition outside an asset fails instead of
					// editing a stored asset.
					if ((_asset == null) || (_asset.content == null)) {  // NOTE: Ignoring thumbnail and scrubber
						throw new SAXException("Missing content asset rendition in asset");
					}

					if (_articleDescriptor.orientation == null) {
						throw new SAXException("Missing orientation");
					}

					if (_articleDescriptor.assets == null) {
						_articleDescriptor.assets = new ArrayList<>();
					}
					_articleDescriptor.assets.add(_asset);
					_asset = null;
					_state = State.INSIDE_ASSETS_TAG;
				}
			    break;

			case INSIDE_REGION_TAG:
				_state = State.INSIDE_REGIONS_TAG;
			    break;

			case INSIDE_TOC_TAG:
				if (name.equals("toc")) {
					_state = State.INSIDE_PREVIEWS_TAG;
				}
			    break;

			case INSIDE_REGION_METADATA_TAG:
				if (name.equals("metadata")) {
					_state = State.INSIDE_REGION_TAG;
				}
				else if (name.equals("title")) {
					// If several regions carry metadata, later values overwrite earlier ones in
					// the single descriptor.
					_articleDescriptor.title = text.toString();
				}
				else if (name.equals("author")) {
					_articleDescriptor.author = text.toString();
				}
				else if (name.equals("isAdvertisement")) {
					_articleDescriptor.isAd = convertToBoolean(text);
				}
				else if (name.equals("hideFromTOC")) {
					_articleDescriptor.hideFromBrowsePage = convertToBoolean(text);
				}
				else {
					// Ignore other tags.
				}
			    break;

			case INSIDE_OVERLAY_TAG: {
				if (_overlays.isEmpty() == true) {
					throw new SAXException("Internal error: Parsed an overlay tag but didn't create an overlay?!");
				}

				// After popping, an empty stack means the overlay was top-level; otherwise the new
				// top is its parent. An overlay with null bounds, one that had no bounds for this
				// orientation, is dropped together with all children it collected. Example: a
				// container with landscape bounds holding a child with only portrait bounds, in a
				// landscape article, keeps the container and drops the child.
				Overlay overlay = _overlays.pop()._overlay;

				if (_overlays.isEmpty()) {
					// Top-level overlay
					if (overlay.bounds != null) {
						if (_articleDescriptor.overlays == null) {
							_articleDescriptor.overlays = new ArrayList<>();
						}
						_articleDescriptor.overlays.add(overlay);
					}
					_state = State.INSIDE_OVERLAYS_TAG;
				}
				else {
					// Overlay inside a container, need to make sure we include the overlay in the list
					if (!(_overlays.peek()._overlay instanceof ContainerOverlay)) {
						throw new SAXException("Internal error: Expected container overlay with nested overlay");
					}
					ContainerOverlay parent = (ContainerOverlay)_overlays.peek()._overlay;
					if (overlay.bounds != null) {
						parent.children.add(overlay);
					}
					// Returns to the parent's children list so further sibling overlays can open.
					_state = State.INSIDE_CONTAINER_CHILDREN_TAG;
				}
				break;
			}

			case INSIDE_OVERLAY_DATA_TAG:
				// Closing data returns to the overlay; any other name is one of the overlay's data
				// fields and is handled below.
				if (name.equals("data")) {
					_state = State.INSIDE_OVERLAY_TAG;
					break;
				}

				OverlayAndType overlayAndType = _overlays.peek();
				// This tag's start was left unhandled on purpose, and its text is stored here for
				// any overlay type.
				if (name.equals("DPSInternal_AltTextForAutomation")) {
                    overlayAndType._overlay.contentDescriptionForAutomation = text.toString();
					break;
				}

				// Ad overlays have no end handler because all their data is read from attributes
				// at the start tags.
				switch (overlayAndType._type) {
					case AUDIO:
						handleAudioDataEndTag(name, text, (AudioOverlay)overlayAndType._overlay);
						break;
					case BUTTON:
						handleButtonDataEndTag(name, text, (ButtonOverlay)overlayAndType._overlay);
						break;
					case CONTAINER:
						handleContainerDataEndTag(name, text, (ContainerOverlay)overlayAndType._overlay);
						break;
					case HYPERLINK:
						handleHyperlinkDataEndTag(name, text, (HyperlinkOverlay)overlayAndType._overlay);
						break;
					case IMAGE:
						handleImageDataEndTag(name, text, (ImageOverlay)overlayAndType._overlay);
						break;
					case IMAGE_PAN:
						handleImagePanDataEndTag(name, text, (ImagePanOverlay)overlayAndType._overlay);
						break;
					case IMAGE_SEQUENCE:
						handleImageSequenceDataEndTag(name, text, (ImageSequenceOverlay)overlayAndType._overlay);
						break;
					case PANORAMA:
						handlePanoramaDataEndTag(name, text, (PanoramaOverlay)overlayAndType._overlay);
						break;
					case SLIDESHOW:
						handleSlideshowDataEndTag(name, text, (SlideshowOverlay)overlayAndType._overlay);
						break;
					case VIDEO:
						handleVideoDataEndTag(name, text, (VideoOverlay)overlayAndType._overlay);
						break;
					case WEBVIEW:
						handleWebviewDataEndTag(name, text, (WebviewOverlay)overlayAndType._overlay);
						break;
				}
				break;

			case INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG:
				if (name.equals("landscapeBounds")) {
					_state = State.INSIDE_OVERLAY_TAG;
				}
				break;

			case INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG:
				if (name.equals("portraitBounds")) {
					_state = State.INSIDE_OVERLAY_TAG;
				}
				break;

			case INSIDE_CONTAINER_STATES_TAG:
				if (name.equals("states")) {
					// Each nested data section returns to INSIDE_OVERLAY_DATA_TAG only on its own
					// closing name, so closes of its children do not end it early.
					_state = State.INSIDE_OVERLAY_DATA_TAG;
				}
				break;

			case INSIDE_CONTAINER_STATE_TAG:
				if (name.equals("state")) {
					_state = State.INSIDE_CONTAINER_STATES_TAG;
				}
				break;

			case INSIDE_BINDINGS_TAG:
				if (name.equals("bindings")) {
					_state = State.INSIDE_OVERLAY_DATA_TAG;
				}
				break;

			case INSIDE_CONTAINER_CHILDREN_TAG:
				// End of the <children> tag
				_state = State.INSIDE_OVERLAY_DATA_TAG;
			    break;

			case INSIDE_CONTAINER_EVENTHANDLING_TAG:
				if (name.equals("eventHandling")) {
					_state = State.INSIDE_OVERLAY_DATA_TAG;
				}
				break;

			case INSIDE_ONEVENT_TAG:
				if (name.equals("onevent")) {
					// The binding is added only now, after every action has been attached, and the
					// container stack is emptied for the next onevent.
					_bindingActionContainers.clear();
					BindableOverlay container = (BindableOverlay)_overlays.peek()._overlay;
					container.bindings.add(_onEventBinding);
					_state = State.INSIDE_BINDINGS_TAG;
				}
				else if (name.equals("actiongroup")) {
					// A closing group is popped and attached to the container below it, an
					// enclosing group or the binding. Example: onevent holding one actiongroup
					// with two actions gives a group of two actions that becomes the binding's
					// single action.
					IOverlayActionContainer actionContainer = _bindingActionContainers.pop();
					addActionToContainer((OverlayActionGroup)actionContainer, _bindingActionContainers.peek());
				}
				break;

			case INSIDE_IMAGEPAN_INITVIEWPORT_TAG:
				// Any end tag in this state is taken as the close of initialViewport, since both
				// bounds children move to their own states.
				_state = State.INSIDE_OVERLAY_DATA_TAG;
				break;

			case INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG:
			case INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG:
				// Either closing name returns to the viewport state, because both bounds states
				// share this case.
				if (name.equals("portraitBounds") || name.equals("landscapeBounds")) {
					_state = State.INSIDE_IMAGEPAN_INITVIEWPORT_TAG;
				}
				break;

			case INSIDE_IMAGEPAN_ANCHORPOINT_TAG:
				if (name.equals("anchorPoint")) {
					_state = State.INSIDE_OVERLAY_DATA_TAG;
				}
				break;

            case INSIDE_SLIDESHOW_LAYOUT_TAG:
				// Only the layout matching the article's orientation ever enters this state, so
				// the slideshow receives at most one layout per orientation that is parsed.
				if (name.equals("portraitLayout") || name.equals("landscapeLayout")) {
					SlideshowOverlay slideshow = (SlideshowOverlay)_overlays.peek()._overlay;
					slideshow.layout = _slideshowLayout;
					_slideshowLayout = null;
					_state = State.INSIDE_OVERLAY_DATA_TAG;
				}
				break;

            case INSIDE_SLIDESHOW_BOUNDS_TAG:
				if (name.equals("displayBounds")) {
					_state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
				}
				break;

            case INSIDE_SLIDESHOW_BUTTONS_TAG:
				// Any end tag here is taken as the close of buttons, since each button moves to
				// its own state.
				_state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
				break;

			case INSIDE_SLIDESHOW_BUTTON_TAG:
				_state = State.INSIDE_SLIDESHOW_BUTTONS_TAG;
				break;

			case INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG:
				if (name.equals("bounds")) {
					_state = State.INSIDE_SLIDESHOW_BUTTON_TAG;
				}
				break;
			}
		}

		/**
		 * states, eventHandling, children and bindings enter their own states; the five scalar
		 * tags listed are left open so their text reaches handleContainerDataEndTag, and anything
		 * else is skipped.
		 */
		private void handleContainerDataStartTag(String name, Attributes attributes, ContainerOverlay overlay) {
			if (name.equals("states")) {
				overlay.defaultState = attributes.getValue("default");
				_state = State.INSIDE_CONTAINER_STATES_TAG;
			}
			else if (name.equals("eventHandling")) {
				_state = State.INSIDE_CONTAINER_EVENTHANDLING_TAG;
			}
			else if (name.equals("children")) {
				_state = State.INSIDE_CONTAINER_CHILDREN_TAG;
			}
			else if (name.equals("bindings")) {
				_state = State.INSIDE_BINDINGS_TAG;
			}
			else if (name.equals("layoutPolicy")
				|| name.equals("hiddenUntilTriggered")
				|| name.equals("allowCircularSwiping")
				|| name.equals("stateTransitionDuration")
				|| name.equals("showScrollIndicators")) {
				// No action, but we do want to preserve theses tags and not skip them entirely!
			}
			else {
				skipTag(name);
			}
		}

		/**
		 * Reads the scalar container settings from element text once each element closes.
		 */
		private void handleContainerDataEndTag(String name, CharSequence text, ContainerOverlay overlay) throws SAXException {
			if (name.equals("layoutPolicy")) {
				overlay.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(text);
			}
			else if (name.equals("hiddenUntilTriggered")) {
				overlay.hiddenUntilTriggered = convertToBoolean(text);
			}
			else if (name.equals("allowCircularSwiping")) {
				overlay.circularViewEnabled = convertToBoolean(text);
			}
			else if (name.equals("stateTransitionDuration")) {
				// Seconds become milliseconds and the cast truncates: "0.25" gives 250 and
				// "0.0015" gives 1, while "-0.5" gives -500 and throws.
				overlay.stateTransitionDuration = (int)(convertToFloat(text) * 1000);
				if (overlay.stateTransitionDuration < 0) {
					throw new SAXException("Invalid state transition duration");
				}
			}
			else if (name.equals("showScrollIndicators")) {
				overlay.showScrollIndicators = convertToBoolean(text);
			}
		}

		/**
		 * The provider is checked on every child of data, so an ad overlay whose provider
		 * attribute is missing or differs from the one accepted value fails on its first data
		 * child. Every child type needs an id; a keyValuePair's value may be null and is stored
		 * under that id.
		 */
		private void handleAdDataStartTag(String name, Attributes attributes, AdOverlay overlay) throws SAXException {
			if ((overlay.provider == null) || !overlay.provider.equals("medialets")) {
				throw new SAXException("Unsupported ad provider");
			}
			if (name.equals("slotname")) {
				String idAttribute = attributes.getValue("id");
				if (idAttribute == null) {
					throw new SAXException("Missing id attribute in ad overlay");
				}
				overlay.slotName = idAttribute;
			}
			else if (name.equals("keyword")) {
				String idAttribute = attributes.getValue("id");
				if (idAttribute == null) {
					throw new SAXException("Missing id attribute in ad overlay");
				}
				overlay.keywords.add(idAttribute);
			}
			else if (name.equals("blockingKeyword")) {
				String idAttribute = attributes.getValue("id");
				if (idAttribute == null) {
					throw new SAXException("Missing id attribute in ad overlay");
				}
				overlay.blockingKeywords.add(idAttribute);
			}
			else if (name.equals("keyValuePair")) {
				String idAttribute = attributes.getValue("id");
				if (idAttribute == null) {
					throw new SAXException("Missing id attribute in ad overlay");
				}
				String value = attributes.getValue("value");
				overlay.keyValues.put(idAttribute, value);
			}
			else {
				skipTag(name);
			}
		}

		/**
		 * Only overlayAsset reads attributes at its start; the four other listed tags are kept
		 * open so their text reaches handleAudioDataEndTag.
		 */
		private void handleAudioDataStartTag(String name, Attributes attributes, AudioOverlay overlay) {
            if (name.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			}
			// No action needed for these -- just don't skip them!
            else if (name.equals("audioUrl")
				|| name.equals("autoStart")
				|| name.equals("autoStartDelay")
				|| name.equals("continuePlayingInBackground")) {

			}
			else {
				skipTag(name);
			}
		}

		/**
		 * An audio asset must be raster and carry a tag of play or pause; each goes into its own
		 * list, created on first use. The type is checked before the tag, so a non-raster asset
		 * fails with the raster message even when its tag is also missing.
		 */
		private void handleAudioDataEndTag(String name, CharSequence text, AudioOverlay overlay) throws SAXException {
            if (name.equals("overlayAsset")) {
				if (_overlayAsset != null) {
					parseOverlayAssetText(text, _overlayAsset);
					String tag = _overlayAsset.tag;
					if (_overlayAsset.type != AssetType.RASTER) {
						throw new SAXException("Audio overlays only support raster assets");
					}
					Asset asset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source), _overlayAsset.source, _overlayAsset.size);
					if (tag == null) {
						throw new SAXException("Audio overlay assets require a tag");
					}
					else if (tag.equals("play")) {
						if (overlay.playAssets == null) {
							overlay.playAssets = new ArrayList<>();
						}
						overlay.playAssets.add(asset);
					}
					else if (tag.equals("pause")) {
						if (overlay.pauseAssets == null) {
							overlay.pauseAssets = new ArrayList<>();
						}
						overlay.pauseAssets.add(asset);
					}
					else {
						throw new SAXException("Unsupported tag for audio overlay asset " + tag);
					}
				}
			}
			else if (name.equals("audioUrl")) {
				overlay.source = text.toString();
				overlay.uri = resolveAssetUri(_rootUri, overlay.source);
			}
			else if (name.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(text);
			}
			else if (name.equals("autoStartDelay")) {
				// Seconds become milliseconds: "2" gives 2000, and a negative value throws.
				overlay.autoStartDelay = (int)(convertToFloat(text)* 1000);
				if (overlay.autoStartDelay < 0) {
					throw new SAXException("Invalid autostart delay");
				}
			}
			else if (name.equals("continuePlayingInBackground")) {
				overlay.continuePlayingInBackground = convertToBoolean(text);
			}
		}

		/**
		 * bindings enters INSIDE_BINDINGS_TAG, whose close returns to the data state; overlayAsset
		 * reads attributes now and is completed at its end tag.
		 */
		private void handleButtonDataStartTag(String name, Attributes attributes, ButtonOverlay overlay) {
			if (name.equals("bindings")) {
				_state = State.INSIDE_BINDINGS_TAG;
			}
			else if (name.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			}
			else if (name.equals("stateTransitionDuration")) {
				// No action needed for this -- just don't skip it!
			}
			else {
				skipTag(name);
			}
		}

		/**
		 * The asset's tag chooses which of four slots it fills; a repeated tag replaces the
		 * earlier asset and an unrecognised tag leaves every slot unchanged. _overlayAsset is
		 * cleared once handled.
		 */
		private void handleButtonDataEndTag(String name, CharSequence text, ButtonOverlay overlay) throws SAXException {
			if (name.equals("overlayAsset")) {
				if (_overlayAsset != null) {
					parseOverlayAssetText(text, _overlayAsset);
					if (_overlayAsset.type != AssetType.RASTER) {
						throw new SAXException("Button overlays only support raster assets");
					}
					Asset asset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source), _overlayAsset.source, _overlayAsset.size);
					String tag = _overlayAsset.tag;
					if (tag == null) {
						throw new SAXException("Audio overlay assets require a tag");
					}
					else if (tag.equals("normal")) {
						overlay.normalAsset = asset;
					}
					else if (tag.equals("down")) {
						overlay.downAsset = asset;
					}
					else if (tag.equals("selected")) {
						overlay.selectedAsset = asset;
					}
					else if (tag.equals("disabled")) {
						overlay.disabledAsset = asset;
					}
					_overlayAsset = null;
				}
			}
			else if (name.equals("stateTransitionDuration")) {
				overlay.stateTransitionDuration = (int)(convertToFloat(text) * 1000);
				if (overlay.stateTransitionDuration < 0) {
					throw new SAXException("Invalid state transition duration");
				}
			}
		}

		/**
		 * overlayAsset and pdfThumbnail both fill _overlayAsset here; the end tag's name decides
		 * whether it becomes the main asset or the thumbnail.
		 */
		private void handleImageDataStartTag(String name, Attributes attributes, ImageOverlay overlay) {
			if (name.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			}
			else if (name.equals("pdfThumbnail")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			}
			else if (name.equals("stateTransitionDuration")
					|| name.equals("backgroundColor")
					|| name.equals("backgroundAlpha")
					|| name.equals("pdfBackgroundColor")
					|| name.equals("pdfBackgroundAlpha")
             		|| name.equals("scalingBehavior")
					|| name.equals("verticalJustification")
					|| name.equals("horizontalJustification")) {

				// No action needed for these -- just don't skip them!
			}
			else {
				skipTag(name);
			}
		}

		/**
		 * The main asset may be raster or PDF and only one is allowed per overlay; the remaining
		 * tags set colors, scaling and justification from their text.
		 */
		private void handleImageDataEndTag(String name, CharSequence text, ImageOverlay overlay) throws SAXException {
			if (name.equals("overlayAsset")) {
				if (_overlayAsset != null) {
					parseOverlayAssetText(text, _overlayAsset);

					Asset asset;
					if (_overlayAsset.type == AssetType.RASTER) {
						asset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source), _overlayAsset.source, _overlayAsset.size);
					}
					else if (_overlayAsset.type == AssetType.PDF) {
						Uri uri = resolveAssetUri(_rootUri, _overlayAsset.source);
						// The page index comes from the URI fragment and defaults to 1 when missing.
						int pageIndex = convertToInt(uri.getFragment(), 1);
						// The page index counts from 1: a fragment of "3" gives page 3, and "0" or
						// a negative value throws.
						if (pageIndex <= 0) {
							throw new SAXException("Invalid page index for PDF asset");
						}
						asset = new PdfAsset(uri, _overlayAsset.source, pageIndex, _overlayAsset.size);
					}
					else {
						throw new SAXException("Unsupported asset type for image overlay");
					}

					// Only one asset per orientation is allowed.
					if (overlay.asset != null) {
						throw new SAXException("Only a single asset in each orientation is supported for image overlays");
					}

					overlay.asset = asset;
					_overlayAsset = null;
				}
			}
			else if (name.equals("pdfThumbnail")) {
				if (_overlayAsset != null) {
					parseOverlayAssetText(text, _overlayAsset);
					// The thumbnail is always built as a raster asset; its type attribute is not
					// checked.
					overlay.thumbnail = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source), _overlayAsset.source, _overlayAsset.size);
					_overlayAsset = null;
				}
			}
			else if (name.equals("backgroundColor")) {
				overlay.backgroundColor = convertColor(text, overlay.backgroundColor);
			}
			else if (name.equals("backgroundAlpha")) {
				// Alpha is applied to the color stored at this moment, so the result depends on
				// where backgroundAlpha appears relative to backgroundColor in the data; the same
				// holds for the PDF background pair.
				overlay.backgroundColor = applyAlphaToColor(text, overlay.backgroundColor);
			}
			else if (name.equals("pdfBackgroundColor")) {
				overlay.pdfBackgroundColor = convertColor(text, overlay.pdfBackgroundColor);
			}
			else if (name.equals("pdfBackgroundAlpha")) {
				overlay.pdfBackgroundColor = applyAlphaToColor(text, overlay.pdfBackgroundColor);
			}
			else if (name.equals("scalingBehavior")) {
				overlay.scalingBehavior = ScalingBehavior.fromString(text);
			}
			else if (name.equals("verticalJustification")) {
				overlay.verticalJustification = VerticalJustification.fromString(text);
			}
			else if (name.equals("horizontalJustification")) {
				overlay.horizontalJustification = HorizontalJustification.fromString(text);
			}
		}

		/**
		 * initialViewport and anchorPoint enter their own states, which return to the data state
		 * at their close; overlayAsset reads attributes now.
		 */
		private void handleImagePanDataStartTag(String name, Attributes attributes, ImagePanOverlay overlay) {
			if (name.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			}
			else if (name.equals("initialViewport")) {
				_state = State.INSIDE_IMAGEPAN_INITVIEWPORT_TAG;
			}
			else if (name.equals("anchorPoint")) {
				_state = State.INSIDE_IMAGEPAN_ANCHORPOINT_TAG;
			}
			else {
				skipTag(name);
			}
		}

		/**
		 * Only a single raster asset is accepted; a second asset for the matching orientation
		 * throws.
		 */
		private void handleImagePanDataEndTag(String name, CharSequence text, ImagePanOverlay overlay) throws SAXException {
			if (name.equals("overlayAsset")) {
				if (_overlayAsset != null) {
					parseOverlayAssetText(text, _overlayAsset);
					if (_overlayAsset.type != AssetType.RASTER) {
						throw new SAXException("Unsupported asset type for imagepan overlay");
					}
					Asset asset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source), _overlayAsset.source, _overlayAsset.size);

					// Only one asset per orientation is allowed.
					if (overlay.asset != null) {
						throw new SAXException("Only a single asset in each orientation is supported for imagepan overlays");
					}

					overlay.asset = asset;
				}
			}
		}

		/**
		 * Hyperlink overlays have no start handler, so their child tags' text arrives here. url is
		 * parsed as written, while the down and up state images are resolved against _rootUri.
		 */
		private void handleHyperlinkDataEndTag(String name, CharSequence text, HyperlinkOverlay overlay) {
			if (name.equals("url")) {
				overlay.uri = Uri.parse(text.toString());
			}
			else if (name.equals("urlDescription")) {
				overlay.uriDescription = text.toString();
			}
			else if (name.equals("downStateURL")) {
				overlay.downStateAssetSource = text.toString();
				overlay.downStateAssetUri = resolveAssetUri(_rootUri, overlay.downStateAssetSource);
			}
			else if (name.equals("upStateURL")) {
				overlay.upStateAssetSource = text.toString();
				overlay.upStateAssetUri = resolveAssetUri(_rootUri, overlay.upStateAssetSource);
			}
			else if (name.equals("reqNavConfirm")) {
				overlay.requestNavigationConfirmation = convertToBoolean(text);
			}
			else if (name.equals("openInApp")) {
				overlay.openInApplication = convertToBoolean(text);
			}
		}

		/**
		 * Only overlayAsset reads attributes at its start; the listed tags are kept open so their
		 * text reaches the end handler.
		 */
		private void handleImageSequenceDataStartTag(String name, Attributes attributes, ImageSequenceOverlay overlay) {
			if (name.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			}
			else if (name.equals("stateTransitionDuration")
				|| name.equals("circularViewEnabled")
				|| name.equals("swipeEnabled")
				|| name.equals("tapEnabled")
				|| name.equals("framesPerSecond")
				|| name.equals("autoStart")
				|| name.equals("autoStartDelay")
				|| name.equals("loopCount")
				|| name.equals("autoPlayStopAtLast")
				|| name.equals("reverseImageOrder")) {
				// No action needed for these -- just don't skip them!
			}
			else {
				skipTag(name);
			}
		}

		/**
		 * Raster frames are appended in document order, with the list created on the first frame.
		 */
		private void handleImageSequenceDataEndTag(String name, CharSequence text, ImageSequenceOverlay overlay) throws SAXException {
			if (name.equals("overlayAsset")) {
				if (_overlayAsset != null) {
					parseOverlayAssetText(text, _overlayAsset);
					if (_overlayAsset.type != AssetType.RASTER) {
						throw new SAXException("Image sequence overlays only support raster assets");
					}
					Asset asset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source), _overlayAsset.source, _overlayAsset.size);

					if (overlay.assets == null) {
						overlay.assets = new ArrayList<>();
					}

					overlay.assets.add(asset);
				}
			}
			else if (name.equals("circularViewEnabled")) {
				overlay.circularViewEnabled = convertToBoolean(text);
			}
			else if (name.equals("swipeEnabled")) {
				overlay.swipeEnabled = convertToBoolean(text);
			}
			else if (name.equals("tapEnabled")) {
				overlay.tapEnabled = convertToBoolean(text);
			}
			else if (name.equals("framesPerSecond")) {
				// The current frame rate is passed as convertToFloat's fallback value.
				overlay.framesPerSecond = convertToFloat(text, overlay.framesPerSecond);
			}
			else if (name.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(text);
			}
			else if (name.equals("autoStartDelay")) {
				overlay.autoStartDelay = (int)(convertToFloat(text) * 1000);
				if (overlay.autoStartDelay < 0) {
					throw new SAXException("Invalid autostart delay");
				}
			}
			else if (name.equals("loopCount")) {
				overlay.loopCount = convertToInt(text);
			}
			else if (name.equals("autoPlayStopAtLast")) {
				overlay.autoPlayStopAtLast = convertToBoolean(text);
			}
			else if (name.equals("reverseImageOrder")) {
				overlay.reverseImageOrder = convertToBoolean(text);
			}
		}

		/**
		 * Video overlays have no start handler; each child tag's text is read here, with the
		 * source resolved against _rootUri and the delay converted from seconds to milliseconds.
		 */
		private void handleVideoDataEndTag(String name, CharSequence text, VideoOverlay overlay) throws SAXException {
			if (name.equals("videoUrl")) {
				overlay.source = text.toString();
				overlay.uri = resolveAssetUri(_rootUri, overlay.source);
			}
			else if (name.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(text);
			}
			else if (name.equals("autoStartDelay")) {
				overlay.autoStartDelay = (int)(convertToFloat(text)* 1000);
				if (overlay.autoStartDelay < 0) {
					throw new SAXException("Invalid autostart delay");
				}
			}
			else if (name.equals("playInContext")) {
				overlay.playInContext = convertToBoolean(text);
			}
			else if (name.equals("showControlsByDefault")) {
				overlay.showControlsByDefault = convertToBoolean(text);
			}
			else if (name.equals("hideWhenFinishedPlaying")) {
				overlay.hideWhenFinishedPlaying = convertToBoolean(text);
			}
			else if (name.equals("allowPause")) {
				overlay.allowPause = convertToBoolean(text);
			}

		}

		/**
		 * Webview overlays have no start handler; the URL text is resolved against _rootUri, and
		 * the delay is converted to milliseconds with negative values rejected.
		 */
		private void handleWebviewDataEndTag(String name, CharSequence text, WebviewOverlay overlay) throws SAXException {
			if (name.equals("webViewUrl")) {
				overlay.uri = resolveAssetUri(_rootUri, text.toString());
			} else if (name.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(text);
			} else if (name.equals("autoStartDelay")) {
				overlay.autoStartDelay = (int)(convertToFloat(text) * 1000);
                if (overlay.autoStartDelay < 0) {
                    throw new SAXException("Invalid autostart delay");
                }
            } else if (name.equals("hasSoftBottom")) {
				overlay.hasSoftBottom = convertToBoolean(text);
			} else if (name.equals("useTransparentBackground")) {
				overlay.useTransparentBackground = convertToBoolean(text);
			} else if (name.equals("userInteractionEnabled")) {
				overlay.userInteractionEnabled = convertToBoolean(text);
			} else if (name.equals("scaleContentToFit")) {
				overlay.scaleContentToFit = convertToBoolean(text);
			} else if (name.equals("isTrustedContent")) {
				overlay.isTrustedContent = convertToBoolean(text);
			}
		}

		/**
		 * Only overlayAsset reads attributes at its start; the limit, rotation and field-of-view
		 * tags are kept open so their float text reaches the end handler.
		 */
		private void handlePanoramaDataStartTag(String name, Attributes attributes, PanoramaOverlay overlay) {
			if (name.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			}
			else if (name.equals("leftLimit")
				|| name.equals("rightLimit")
				|| name.equals("downLimit")
				|| name.equals("upLimit")
				|| name.equals("rotX")
				|| name.equals("rotY")
				|| name.equals("fov")
				|| name.equals("fovMin")
				|| name.equals("fovMax")
				|| name.equals("rfov")) {

				// No action needed for these -- just don't skip them!
			}
			else {
				skipTag(name);
			}
		}

		/**
		 * Panorama assets fill the overlay's fixed-length array in document order, one slot per
		 * accepted asset; once every slot is filled, the next asset throws.
		 */
		private void handlePanoramaDataEndTag(String name, CharSequence text, PanoramaOverlay overlay) throws SAXException {
			if (name.equals("overlayAsset")) {
				if (_overlayAsset != null) {
					parseOverlayAssetText(text, _overlayAsset);
					if (_overlayAsset.type != AssetType.RASTER) {
						throw new SAXException("Panorama overlays only support raster assets");
					}
					Asset asset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source), _overlayAsset.source, _overlayAsset.size);
					if (_panoramaAssetCount >= overlay.assets.length) {
						throw new SAXException("Unexpected number of panorama overlay assets");
					}
					overlay.assets[_panoramaAssetCount] = asset;
					_panoramaAssetCount++;
				}
			}
			else if (name.equals("leftLimit")) {
				overlay.leftLimit = convertToFloat(text);
			}
			else if (name.equals("rightLimit")) {
				overlay.rightLimit = convertToFloat(text);
			}
			else if (name.equals("downLimit")) {
				overlay.downLimit = convertToFloat(text);
			}
			else if (name.equals("upLimit")) {
				overlay.upLimit = convertToFloat(text);
			}
			else if (name.equals("rotX")) {
				overlay.rotX = convertToFloat(text);
			}
			else if (name.equals("rotY")) {
				overlay.rotY = convertToFloat(text);
			}
			else if (name.equals("fov")) {
				overlay.initialFieldOfView = convertToFloat(text);
			}
			else if (name.equals("fovMin")) {
				overlay.minFieldOfView = convertToFloat(text);
			}
			else if (name.equals("fovMax")) {
				overlay.maxFieldOfView = convertToFloat(text);
			}
			else if (name.equals("rfov")) {
				overlay.useRectilinearFieldOfView = convertToBoolean(text);
			}
		}

		/**
		 * A layout is created only for the article's orientation; the other orientation's layout
		 * is skipped and leaves the overlay's layout unchanged.
		 */
		private void handleSlideshowDataStartTag(String name, Attributes attributes, SlideshowOverlay overlay) {
			if (name.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			}
			else if (name.equals("portraitLayout")) {
				if (_articleDescriptor.orientation == Orientation.PORTRAIT) {
					_state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
					_slideshowLayout = new SlideshowOverlay.Layout();
				}
				else {
					skipTag(name);
				}
			}
			else if (name.equals("landscapeLayout")) {
				if (_articleDescriptor.orientation == Orientation.LANDSCAPE) {
					_state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
					_slideshowLayout = new SlideshowOverlay.Layout();
				}
				else {
					skipTag(name);
				}
			}
			else if (name.equals("crossFadeImages")
				|| name.equals("crossFadeImagesDelay")
				|| name.equals("defaultSelected")
				|| name.equals("autoStart")
				|| name.equals("autoStartDelay")
				|| name.equals("loopCount")
				|| name.equals("reverseImageOrder")
				|| name.equals("tapEnabled")
				|| name.equals("swipeEnabled")
				|| name.equals("swipeStop")
				|| name.equals("autoTransitionDuration")
				|| name.equals("autoPlayStopAtLast")) {

				// No action needed for these -- just don't skip them!
			}
			else if (name.equals("overlayAsset")) {
				// No action needed for these -- just don't skip them!
			}
			else {
				skipTag(name);
			}
		}

		/**
		 * crossFadeImagesDelay, autoStartDelay and autoTransitionDuration are stored as the float
		 * read from the text, with no millisecond scaling here.
		 */
		private void handleSlideshowDataEndTag(String name, CharSequence text, SlideshowOverlay overlay) throws SAXException {
			if (name.equals("crossFadeImages")) {
				overlay.crossFadeImages = convertToBoolean(text);
			}
			else if (name.equals("crossFadeImagesDelay")) {
				overlay.crossFadeImageDelay = convertToFloat(text);
			}
			else if (name.equals("defaultSelected")) {
				overlay.defaultSelected = convertToBoolean(text);
			}
			else if (name.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(text);
			}
			else if (name.equals("autoStartDelay")) {
				overlay.autoStartDelay = convertToFloat(text);
			}
			else if (name.equals("loopCount")) {
				overlay.loopCount = convertToInt(text);
			}
			else if (name.equals("reverseImageOrder")) {
				overlay.reverseImageOrder = convertToBoolean(text);
			}
			else if (name.equals("tapEnabled")) {
				overlay.tapEnabled = convertToBoolean(text);
			}
			else if (name.equals("swipeEnabled")) {
				overlay.swipeEnabled = convertToBoolean(text);
			}
			else if (name.equals("swipeStop")) {
				overlay.swipeStop = convertToBoolean(text);
			}
			else if (name.equals("autoTransitionDuration")) {
				overlay.autoTransitionDuration = convertToFloat(text);
			}
			else if (name.equals("autoPlayStopAtLast")) {
				overlay.autoPlayStopAtLast = convertToBoolean(text);
			}
			else if (name.equals("overlayAsset")) {
				if (_overlayAsset != null) {
					parseOverlayAssetText(text, _overlayAsset);
					if (_overlayAsset.type != AssetType.RASTER) {
						throw new SAXException("Slideshow overlays only support raster assets");
					}
					Asset asset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source), _overlayAsset.source, _overlayAsset.size);
					if (overlay.assets == null) {
						overlay.assets = new LinkedHashMap<>();
					}
					// Assets are keyed by their id attribute in insertion order; a repeated id
					// replaces the asset while keeping the position of its first appearance.
					overlay.assets.put(_overlayAsset.id, asset);
				}
			}
		}

		/**
		 * Each button is built from attributes and appended to the current layout's list, which is
		 * created before the check, so a missing targetID throws after the list exists. Its bounds
		 * are filled later from the rectangle in its bounds tag.
		 */
		private void handleSlideshowButtonStartTag(String name, Attributes attributes) throws SAXException {
			SlideshowOverlay.Button button = new SlideshowOverlay.Button();
			button.targetId = attributes.getValue("targetID");
			button.defaultId = attributes.getValue("defaultID");
			button.selectedId = attributes.getValue("selectedID");
			button.stopEnabled = convertToBoolean(attributes.getValue("stopEnabled"));

			if (_slideshowLayout.buttons == null) {
				_slideshowLayout.buttons = new ArrayList<>();
			}

			if (button.targetId == null) {
				throw new SAXException("Missing required property on slideshow button");
			}
			_slideshowLayout.buttons.add(button);
		}

		/**
		 * Builds one action from the selector attribute; a missing or unrecognised selector
		 * throws. Every action then takes an optional target and a loopCount defaulting to 1, and
		 * is attached to the innermost open container.
		 */
		private void handleActionTagAttributes(Attributes attributes) throws SAXException {
			OverlayAction action = null;
			String selector = attributes.getValue("selector");
			if (selector == null) {
				throw new SAXException("Missing selector for action");
			}

			if (selector.equals("changestate")) {
				ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
				String state = attributes.getValue("state");
				if (state == null) {
					throw new SAXException("Missing state for changestate action");
				}
				changeState.state = state;
				action = changeState;
			}
			else if (selector.equals("nextstate") || selector.equals("prevstate")) {
				boolean isForwardDirection = selector.equals("nextstate");
				String revDirectionStr = attributes.getValue("reverseDirection");
				// reverseDirection="true" flips the direction: nextstate then moves backward and
				// prevstate moves forward.
				if (revDirectionStr != null && convertToBoolean(revDirectionStr)) {
					isForwardDirection = !isForwardDirection ? true : false;
				}
				NextStateOverlayAction nextState = new NextStateOverlayAction(isForwardDirection);
				nextState.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"), nextState.stopAtEnd);
				action = nextState;
			}
			else if (selector.equals("start")) {
				StartOverlayAction start = new StartOverlayAction();
				start.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"), start.stopAtEnd);
				action = start;
			}
			else if (selector.equals("stop")) {
				action = new StopOverlayAction();
			}
			else if (selector.equals("pause")) {
				action = new PauseOverlayAction();
			}
			else if (selector.equals("set")) {
				SetPropertyOverlayAction set = new SetPropertyOverlayAction();
				set.propertyName = attributes.getValue("attr");
				if (set.propertyName == null) {
					throw new SAXException("Missing property name for set action");
				}
				set.propertyValue = attributes.getValue("value");
				action = set;
			}
			else if (selector.equals("reset")) {
				action = new ResetOverlayAction();
			}
			else if (selector.equals("sleep")) {
				SleepOverlayAction sleep = new SleepOverlayAction();
				// Seconds become milliseconds: time="1.5" gives 1500.
				sleep.timeInMs = (int)(convertToFloat(attributes.getValue("time")) * 1000);
				action = sleep;
			}
			else if (selector.equals("playslideshow")) {
				PlaySlideshowOverlayAction playSlideshow = new PlaySlideshowOverlayAction();
				playSlideshow.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"), playSlideshow.stopAtEnd);
				playSlideshow.reverseDirection = convertToBoolean(attributes.getValue("reverseDirection"), playSlideshow.reverseDirection);
				playSlideshow.toggle = convertToBoolean(attributes.getValue("toggle"), playSlideshow.toggle);

				String delayStr = attributes.getValue("delay");
				String durationStr = attributes.getValue("stateTransitionDuration");
				// Delay and transition duration overwrite the action's defaults only when their
				// attributes are present, each converted from seconds to milliseconds.
				if (delayStr != null) {
					playSlideshow.delayInMs = (int)(convertToFloat(delayStr) * 1000);
				}
				if (durationStr != null) {
					playSlideshow.stateTransitionDurationInMs = (int)(convertToFloat(durationStr) * 1000);
				}
				action = playSlideshow;
			}

			if (action == null) {
				throw new SAXException("Unrecognized selector for action");
			}

			action.target = attributes.getValue("target");
			action.loopCount = convertToInt(attributes.getValue("loopCount"), 1);

			addActionToContainer(action, _bindingActionContainers.peek());
		}

		/**
		 * The group is pushed so the actions read until its close join it; its loopCount defaults
		 * to 1, and the group is attached to its own parent only at its end tag.
		 */
		private void handleActionGroupTagAttributes(Attributes attributes) {
			String type = attributes.getValue("type");
			OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(type));
			group.loopCount = convertToInt(attributes.getValue("loopCount"), 1);
			_bindingActionContainers.push(group);
		}

		/**
		 * An onevent binding holds one action, so a second one, even a whole group, throws; a
		 * group appends every action in order. A nested group counts as one action of the
		 * container it closes into.
		 */
		private static void addActionToContainer(BaseOverlayAction action, IOverlayActionContainer container) throws SAXException {
			if (container instanceof OnEventOverlayBinding) {
				OnEventOverlayBinding onevent = (OnEventOverlayBinding)container;
				if (onevent.action != null) {
					throw new SAXException("OnEvent bindings only support a single action");
				}
				onevent.action = action;
			}
			else if (container instanceof OverlayActionGroup) {
				OverlayActionGroup actionGroup = (OverlayActionGroup)container;
				if (actionGroup.actions == null) {
					actionGroup.actions = new ArrayList<>();
				}
				actionGroup.actions.add(action);
			}
			else {
				throw new SAXException("Internal error: invalid overlay binding container");
			}
		}

        /**
         * Returns null for an asset meant for the other orientation, which makes the end handlers
         * ignore it. width and height go through Integer.parseInt, so a missing or non-numeric
         * value throws NumberFormatException, and the type is set only when the attribute is
         * present.
         */
        private static OverlayAsset parseOverlayAssetAttributes(Attributes attributes, Orientation articleOrientation) {
			OverlayAsset asset = null;
			boolean isLandscape = convertToBoolean(attributes.getValue("landscape"));
			if ((!isLandscape && articleOrientation == Orientation.LANDSCAPE) || 
					(isLandscape && articleOrientation == Orientation.PORTRAIT)) {
                // Don't consider assets that aren't for our orientation
            } else {
                asset = new OverlayAsset();
                asset.id = attributes.getValue("id");
                asset.size = new Dimension(
                        Integer.parseInt(attributes.getValue("width")),
                        Integer.parseInt(attributes.getValue("height")));
                asset.tag = attributes.getValue("tag");
                String type = attributes.getValue("type");
                if (type != null) {
                    asset.type = AssetType.fromString(type);
                }
            }

			return asset;
		}

		/**
		 * The element's text becomes the asset's source; empty text throws, and a null asset means
		 * no start tag prepared one.
		 */
		private static void parseOverlayAssetText(CharSequence text, OverlayAsset asset) throws SAXException {
			if (asset == null) {
				throw new SAXException("Internal error: expected to have a current overlay asset");
			}
			asset.source = text.toString();
			if ((asset.source == null) || asset.source.isEmpty()) {
				throw new SAXException("Source URI is required for overlay assets");
			}
		}
	}
}
