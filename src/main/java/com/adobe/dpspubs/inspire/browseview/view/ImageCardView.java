/*
 * Renders one browse card made of a thumbnail, a colored background behind it, up to three text
 * fields in a metadata group, and a transition overlay. Every child's size and position comes from
 * the distilled template's pixel values rather than from the layouts. setDistilledTemplate looks
 * up the child views, setCard fills in the text and decides clickability, and onMeasure applies
 * the template styling and starts the thumbnail load once the template is initialized; until then
 * it waits on the template's distillationComplete signal to request a new layout. Taps arrive
 * through the exposed gesture listener and either navigate to an article or collection or follow a
 * banner's link, while the thumbnail is fetched with Glide after its delivery URL is built on a
 * background executor. Finishing the thumbnail, or detaching the view, unregisters the card from
 * the download manager and then requests or cancels a card prefetch.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.BannerEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.browseview.utils.ReplacementTokenParser;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAt;
import com.adobe.dpspubs.inspire.collectionview.controller.NavigationController;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.glide.DpsGlideUrl;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DistilledCardTemplate;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationManager;
import com.adobe.dpspubs.inspire.operation.OperationTaskType;
import com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager;
import com.adobe.dpspubs.inspire.operation.prefetch.PrefetchOperationCreator;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.PerformanceLogger;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Exposes its own OnGestureListener so the collection's gesture handling drives press, tap and
 * long-press feedback; the view's onTouchEvent only moves the ripple hotspot and consumes nothing.
 */
public class ImageCardView extends CardView implements HasOnGestureListener {
    /**
     * Ensures at most one thumbnail request per bound card, even though onMeasure calls loadImage
     * on every measure pass. setCard resets it to false, and loadImage flips it with compareAndSet
     * before starting a request.
     */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);

    /**
     * The theme's selectableItemBackground. It is drawn over the card content in draw(), and its
     * state, bounds and hotspot follow this view through the drawable overrides further down.
     */
    private Drawable _foregroundDrawable;
    private LinearLayout _metadataGroup;
    private TextView _field1;
    private TextView _field2;
    private TextView _field3;
    private ImageView _thumbnail;
    private View _thumbnailBackground;

    /**
     * Full-card overlay that showTransitionView and hideTransitionView fade in and out. It also
     * carries a unique transition name on Lollipop and later.
     */
    private View _transitionView;

    private OnGestureListener _gestureListener;

    /**
     * Filled by the application graph injection in the constructor; they are null before that
     * call.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject FontUtils _fontUtils;
    @Inject ApplicationDownloadManager _downloadManager;
    @Inject OperationFactory _operationFactory;
    @Inject OperationManager _operationManager;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject PreferencesService _preferencesService;
    @Inject SettingsService _settingsService;

    public ImageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs before any listener is attached, so every injected service is ready by the time a
        // click, measure or Glide callback can reach this view.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Set up click listener
        setOnClickListener(_cardViewOnClickListener);

        // Set up highlighting of cards using theme colors
        int[] attrsArray = { android.R.attr.selectableItemBackground };
        // Index 0 of the returned array corresponds to the single requested attribute. The array
        // is recycled right after the drawable is read, because it is a pooled resource.
        TypedArray ta = context.obtainStyledAttributes(attrsArray);
        _foregroundDrawable = ta.getDrawable(0);
        ta.recycle();
        // The callback lets the drawable's state animations invalidate this view. verifyDrawable
        // below must also accept this drawable, or those invalidations are ignored.
        _foregroundDrawable.setCallback(this);

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Accepts every down event whether or not the card is clickable; feedback is
                // decided in the later callbacks.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // Only clickable cards show the pressed highlight. setCard makes banners without a
                // web link non-clickable, so they get no feedback.
                if (isClickable()) {
                    setPressed(true);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean result = true;

                // Clickability is turned off before the click runs, so a second tap cannot start
                // another navigation. The click paths turn it back on when they finish. The press
                // highlight is cleared after the platform's pressed-state duration so even a quick
                // tap stays visible. A tap on a non-clickable card still returns true.
                if (isClickable()) {
                    // Animate the pressed state when clicked
                    setClickable(false);
                    setPressed(true);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());

                    // performClick dispatches to _cardViewOnClickListener, which the constructor
                    // registered.
                    result = performClick();
                }

                return result;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Unlike a single tap, a long press leaves the card clickable and only flashes the
                // highlight for the pressed-state duration.
                if (isClickable()) {
                    setPressed(true);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());

                    performLongClick();
                }
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                // Focus is taken on release only when the card can be focused by touch and does
                // not already hold focus.
                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                    requestFocus();
                }

                return true;
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D scrollDelta) {
                // Any scroll attempt clears the press highlight, so dragging across cards does not
                // leave one highlighted. The card returns no ScrollDescriptor of its own.
                setPressed(false);
                return null;
            }
        };
    }

    /**
     * Identical template instances are skipped, so rebinding a recycled view to the same template
     * keeps its child references and transition name. The child fields stay null until the first
     * call here, so this must run before setCard uses the text fields.
     */
    @Override
    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
        // Extracts all the views needed to display the card
        if (distilledTemplate != _distilledTemplate) {
            _distilledTemplate = distilledTemplate;
            _thumbnail = (ImageView)findViewById(R.id.card_thumbnail);
            _thumbnailBackground = findViewById(R.id.card_thumbnail_background);
            _metadataGroup = (LinearLayout)findViewById(R.id.card_metadata_group);
            _field1 = (TextView)findViewById(R.id.card_textfield_1);
            _field2 = (TextView)findViewById(R.id.card_textfield_2);
            _field3 = (TextView)findViewById(R.id.card_textfield_3);

            _transitionView = findViewById(R.id.card_transition_screen);
            // setTransitionName exists only from API 21. A random UUID gives each card a distinct
            // name, so a shared-element transition matches exactly this card.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Unique transition name for shared element transitions
                _transitionView.setTransitionName(UUID.randomUUID().toString());
            }

            // This does nothing while the template is not yet initialized; onMeasure applies the
            // properties again once it is.
            updateTemplateProperties();
        }
    }

    /**
     * Copies margins, colors and text styling from the distilled template onto the card and its
     * children. Repeating it only reapplies the same values, which is why onMeasure can call it on
     * every pass.
     */
    private void updateTemplateProperties() {
        if (_distilledTemplate.initialized) {
            // Update the view properties
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)this.getLayoutParams();
            lp.setMargins(_distilledTemplate.marginLeft,
                    _distilledTemplate.marginTop,
                    _distilledTemplate.marginRight,
                    _distilledTemplate.marginBottom);
            this.setLayoutParams(lp);
            // The card background fills the whole card. The overlay color is then composited
            // SRC_OVER on top of the thumbnail pixels, and the thumbnail background shows wherever
            // the image is transparent or not yet loaded.
            this.setBackgroundColor(_distilledTemplate.backgroundColor);

            // Update the image view parameters
            _thumbnail.setColorFilter(
                    _distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
            _thumbnailBackground.setBackgroundColor(
                    _distilledTemplate.image.backgroundColor);

            // Update field 1 properties
            DistilledCardTemplate.DistilledTextField field = _distilledTemplate.metadataGroup.field1;

            // A field is shown only when the template defines it and setCard produced non-empty
            // text for it. For example, a template field2 whose text resolves to "" is set GONE,
            // and the metadata group reclaims its space. Because the check reads the current text,
            // the visibility reflects the bound card only after setCard has run, which the
            // onMeasure reapplication covers.
            if (field != null && _field1.getText().length() != 0) {
                _field1.setVisibility(VISIBLE);

                // New params are built on each pass, so the margins always come from the current
                // template. The width is applied separately through setWidth.
                LinearLayout.LayoutParams llp =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                llp.setMargins(
                        field.marginLeft,
                        field.marginTop,
                        field.marginRight,
                        field.marginBottom);

                _field1.setWidth(field.width);
                _field1.setBackgroundColor(field.backgroundColor);
                _field1.setTextColor(field.fontColor);
                _field1.setTextSize(field.fontSize);
                // The multiplier of 1.0 keeps the font's natural spacing; field.addedLineHeight is
                // added as extra space to every line.
                _field1.setLineSpacing(field.addedLineHeight, 1.0f);
                _field1.setTypeface(_fontUtils.getFontFace(field.fontFace));

                // Letter spacing is only available from API 21, so older devices keep the font's
                // default spacing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field1.setLetterSpacing(field.letterSpacing);
                }

                // CENTER only centers horizontally. Any value other than CENTER or RIGHT falls
                // through to LEFT gravity.
                switch (field.align) {
                    case CENTER:
                        _field1.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field1.setGravity(Gravity.RIGHT);
                        break;
                    default:
                    case LEFT:
                        _field1.setGravity(Gravity.LEFT);
                        break;
                }

                _field1.setPadding(
                        field.paddingLeft,
                        field.paddingTop,
                        field.paddingRight,
                        field.paddingBottom);
                _field1.setLayoutParams(llp);
            } else {
                _field1.setVisibility(GONE);
            }

            // Update field 2 properties
            field = _distilledTemplate.metadataGroup.field2;

            // Same rules as field 1: the template must define the field and the card's resolved
            // text must be non-empty.
            if (field != null && _field2.getText().length() != 0) {
                _field2.setVisibility(VISIBLE);

                LinearLayout.LayoutParams llp =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                llp.setMargins(
                        field.marginLeft,
                        field.marginTop,
                        field.marginRight,
                        field.marginBottom);

                _field2.setWidth(field.width);
                _field2.setBackgroundColor(field.backgroundColor);
                _field2.setTextColor(field.fontColor);
                _field2.setTextSize(field.fontSize);
                _field2.setLineSpacing(field.addedLineHeight, 1.0f);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field2.setLetterSpacing(field.letterSpacing);
                }

                switch (field.align) {
                    case CENTER:
                        _field2.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field2.setGravity(Gravity.RIGHT);
                        break;
                    default:
                    case LEFT:
                        _field2.setGravity(Gravity.LEFT);
                        break;
                }

                _field2.setPadding(
                        field.paddingLeft,
                        field.paddingTop,
                        field.paddingRight,
                        field.paddingBottom);
                _field2.setLayoutParams(llp);
                _field2.setTypeface(_fontUtils.getFontFace(field.fontFace));
            } else {
                _field2.setVisibility(GONE);
            }

            // Update field 3 properties
            field = _distilledTemplate.metadataGroup.field3;

            // Same rules as field 1, applied to the third text view.
            if (field != null && _field3.getText().length() != 0) {
                _field3.setVisibility(VISIBLE);

                LinearLayout.LayoutParams llp =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                llp.setMargins(
                        field.marginLeft,
                        field.marginTop,
                        field.marginRight,
                        field.marginBottom);

                _field3.setWidth(field.width);
                _field3.setBackgroundColor(field.backgroundColor);
                _field3.setTextColor(field.fontColor);
                _field3.setTextSize(field.fontSize);
                _field3.setLineSpacing(field.addedLineHeight, 1.0f);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field3.setLetterSpacing(field.letterSpacing);
                }

                switch (field.align) {
                    case CENTER:
                        _field3.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field3.setGravity(Gravity.RIGHT);
                        break;
                    default:
                    case LEFT:
                        _field3.setGravity(Gravity.LEFT);
                        break;
                }

                _field3.setPadding(
                        field.paddingLeft,
                        field.paddingTop,
                        field.paddingRight,
                        field.paddingBottom);
                _field3.setLayoutParams(llp);
                _field3.setTypeface(_fontUtils.getFontFace(field.fontFace));
            } else {
                _field3.setVisibility(GONE);
            }

            // Update the text group properties
            _metadataGroup.setPadding(
                    _distilledTemplate.metadataGroup.paddingLeft,
                    _distilledTemplate.metadataGroup.paddingTop,
                    _distilledTemplate.metadataGroup.paddingRight,
                    _distilledTemplate.metadataGroup.paddingBottom);

            // Aligns the fields vertically inside the group: BOTTOM and CENTER map to their
            // gravities, and anything else gets TOP.
            switch(_distilledTemplate.metadataGroup.align) {
                case BOTTOM:
                    _metadataGroup.setGravity(Gravity.BOTTOM);
                    break;
                case CENTER:
                    _metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                default:
                case TOP:
                    _metadataGroup.setGravity(Gravity.TOP);
                    break;
            }

            _metadataGroup.setBackgroundColor(
                    _distilledTemplate.metadataGroup.backgroundColor);
        }
    }

    /**
     * Requires setDistilledTemplate to have run first, because both _transitionView and
     * _distilledTemplate are read unconditionally. The transition layer takes the parent's specs
     * unchanged; every other size comes from the template.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set the size of the transition layer
        _transitionView.measure(widthMeasureSpec, heightMeasureSpec);

        // Once initialized, the card is forced to the template size with EXACTLY specs. Its
        // children are then measured again at their exact template sizes, so those sizes hold
        // whatever super.onMeasure measured them as.
        if (_distilledTemplate.initialized) {
            updateTemplateProperties();
            // Set the size of the card itself.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));

            // Set the size of the image
            _thumbnailBackground.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));
            // The thumbnail gets the same exact size as its background, so the background sits
            // exactly behind the image.
            _thumbnail.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));

            // Set the size of the metadata group
            _metadataGroup.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY));

            // Load the thumbnail as a custom thumbnail
            loadImage();
        } else {
            // Tell the card that we need to update the measurements whenever
            // template distillation is done.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            // Just make sure something gets measured
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * super.onLayout is not called, so only the views placed here get positions. The l, t, r and b
     * values are in parent coordinates and are turned into card-local size: a card at l=40, t=100,
     * r=340, b=500 gets a transition view at 0,0 to 300,400. Template coordinates are already
     * card-local.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Set the size of the transition screen
        _transitionView.layout(0, 0, r-l, b-t);

        if (_distilledTemplate.initialized) {
            // An invisible image is not laid out on this pass; only the metadata group is placed.
            if (_distilledTemplate.image.isVisible) {
                // Layout the image view
                _thumbnailBackground.layout(
                        _distilledTemplate.image.left,
                        _distilledTemplate.image.top,
                        _distilledTemplate.image.right,
                        _distilledTemplate.image.bottom);
                _thumbnail.layout(
                        _distilledTemplate.image.left,
                        _distilledTemplate.image.top,
                        _distilledTemplate.image.right,
                        _distilledTemplate.image.bottom);
            }

            // Layout the metadata frame
            _metadataGroup.layout(
                    _distilledTemplate.metadataGroup.left,
                    _distilledTemplate.metadataGroup.top,
                    _distilledTemplate.metadataGroup.right,
                    _distilledTemplate.metadataGroup.bottom);
        }
    }

    /**
     * Passes the pressed and focused state to the foreground drawable and redraws, so the
     * highlight tracks setPressed calls from the gesture listener.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        _foregroundDrawable.setState(getDrawableState());
        invalidate();
    }

    /**
     * Keeps the foreground drawable covering the full card after every size change.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        _foregroundDrawable.setBounds(0, 0, width, height);
    }

    /**
     * The foreground is drawn after super.draw, so it lies above the thumbnail and text.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        _foregroundDrawable.draw(canvas);
    }

    /**
     * Accepting the foreground drawable here lets its invalidateSelf calls, made through the
     * callback set in the constructor, redraw this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == _foregroundDrawable;
    }

    /**
     * Skips the foreground's state animation when the view jumps to its current state, for example
     * when it is reattached.
     */
    @Override
    @TargetApi(11)
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        _foregroundDrawable.jumpToCurrentState();
    }

    /**
     * Moves the origin of the ripple to the touch point; hotspots exist only from API 21.
     */
    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        _foregroundDrawable.setHotspot(x, y);
    }

    //
    // Core interactions
    //

    @Override
    public void setCard(Card card) {
        // A null card only reaches the parent class. Otherwise the old image is cleared to
        // transparent, so the previous card's thumbnail never shows while the new one loads, and
        // the loaded flag is reset so the next onMeasure starts a fresh request.
        super.setCard(card);
        if (card != null) {
            // Reset the thumbnail
            if (_thumbnail != null) {
                _thumbnail.setImageResource(android.R.color.transparent);
            }
            _thumbnailImageLoaded.set(false);

            // Set the field parameters
            ContentElement<?> content = card.getContentElement();
            CardTemplateDescriptor.MetadataGroup metadataGroup = card.getTemplate().getMetadataGroup();

            // The accessibility text joins the resolved labels with spaces. Labels "Title", no
            // field2 and "Author" give "Title Author"; if only field2 exists with "X", the result
            // is " X".
            String contentDescription = "";
            if (metadataGroup.field1 != null) {
                // The template text is resolved against the bound content element before it is
                // shown.
                String label = ReplacementTokenParser.parseTokenString(
                        metadataGroup.field1.text, content, _context);
                _field1.setText(label);
                contentDescription = label;
            } else {
                _field1.setText("");
            }
            if (metadataGroup.field2 != null) {
                String label = ReplacementTokenParser.parseTokenString(
                        metadataGroup.field2.text, content, _context);
                _field2.setText(label);
                contentDescription += " " + label;
            } else {
                _field2.setText("");
            }
            if (metadataGroup.field3 != null) {
                String label = ReplacementTokenParser.parseTokenString(
                        metadataGroup.field3.text, content, _context);
                _field3.setText(label);
                contentDescription += " " + label;
            } else {
                _field3.setText("");
            }
            // This debug preference appends the content's version to field 1, after the
            // accessibility text is built, so "Title" becomes "Title (3)" on screen only. parseInt
            // throws NumberFormatException if the resolved token is not a whole number.
            if (_preferencesService.getBoolean(
                    "ShowBrowseEntityVersion", false)) {
                int version = Integer.parseInt(ReplacementTokenParser.parseTokenString(
                        "{{version}}", content, _context));
                _field1.setText(_field1.getText().toString() + " (" + version + ")");
            }
            setContentDescriptionForAccessibility(contentDescription);

            // Clickability is decided per content here and later toggled by the tap handler, which
            // turns it off during a click.
            setClickable(isContentClickable(content));
        }
    }

    /**
     * Articles, collections and any other non-banner content are clickable. A banner is clickable
     * only when its tap action is WEB_LINK and it has a non-null link URL, which also guarantees
     * the click handler can parse that URL.
     */
    private boolean isContentClickable(ContentElement content) {
        boolean isClickable = true;
        if (content instanceof Banner) {
            Banner banner = (Banner)content;
            if (banner.getTapAction() != Banner.TapAction.WEB_LINK ||
                    banner.getWebLinkUrl() == null) {
                isClickable = false;
            }
        }
        return isClickable;
    }

    /**
     * Only updates the ripple hotspot from the raw touch position and returns false. Press, tap
     * and long press are delivered through the gesture listener instead.
     */
    @Override
    @TargetApi(21)
    public boolean onTouchEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableHotspotChanged(event.getX(), event.getY());
        }
        return false;
    }

    /**
     * Falls back to the noTitle string for a null or empty description. A description made only of
     * spaces counts as non-empty and is used as is.
     */
    public void setContentDescriptionForAccessibility(String contentDescription) {
        if (!Strings.isNullOrEmpty(contentDescription)) {
            setContentDescription(contentDescription);
        } else {
            setContentDescription(getResources().getString(R.string.noTitle));
        }
    }

    //
    // Card Transition
    //

    View.OnClickListener _cardViewOnClickListener = new View.OnClickListener() {
        // Reached through performClick after the tap handler has made the card non-clickable.
        // Every branch that returns normally makes it clickable again: openNewFragment does so on
        // both of its paths, and the banner branch does so after dispatching.
        @Override
        public void onClick(View v) {
            // Open the clicked content, or follow the banner's link
            ContentElement<?> contentElement = _card.getContentElement();
            if (contentElement instanceof Article || contentElement instanceof Collection) {
                openNewFragment();
            } else if(contentElement instanceof Banner) {

                Banner _banner = (Banner)contentElement;
                // The banner click is tracked before the link is followed.
                _bannerEvents.trackClick(_card.getCollectionElement(), _collectionElement);

                // Case is ignored when matching schemes. navto is handed to the navigation
                // controller with this card as the source view, goto goes to handleGoToUri, and
                // any other scheme goes to UriUtils, whose final flag is true only for http or
                // file URIs.
                Uri weblinkUri = Uri.parse(_banner.getWebLinkUrl());
                String scheme = weblinkUri.getScheme();

                if ("navto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleNavToUri(weblinkUri, ImageCardView.this);
                } else if ("goto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleGoToUri(weblinkUri);
                } else {
                    UriUtils.handleUri(null, null, weblinkUri,
                                       UriUtils.isHttpUri(weblinkUri) ||
                                           UriUtils.isFileUri(weblinkUri));
                }
                setClickable(true);
            } else {
                // Clickability is restored before throwing, so an unexpected content type does not
                // leave the card permanently unclickable.
                setClickable(true);
                throw new IllegalStateException("Illegal ContentElement card clicked: " +
                        contentElement);
            }
        }
    };

    /**
     * Registered with addOnce in onMeasure while the template is still distilling. post queues
     * requestLayout on this view's UI thread whichever thread dispatches the signal, and the next
     * onMeasure then finds the template initialized.
     */
    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    };

    // Skip browse level
    private boolean shouldSkipLevel(ContentElement<?> contentElement) {
        // Only collections can skip the level. It is skipped when the SkipCollectionBrowsePage
        // preference is set or when the collection's OpenTo is CONTENT_VIEW; an article always
        // returns false.
        boolean skipPeekLevel = false;
        boolean showCollectionArticleList = _preferencesService.getBoolean(
                "SkipCollectionBrowsePage", false);

        if ((contentElement instanceof Collection))
        {
            Collection collection = (Collection)contentElement;
            if (showCollectionArticleList ||
                    Collection.OpenTo.CONTENT_VIEW == collection.getOpenTo())
            {
                skipPeekLevel = true;
            }
        }
        return skipPeekLevel;
    }

    /**
     * With no current activity the click is only logged and the card becomes clickable again.
     * Otherwise navigateTo runs even when _collectionElement is null; in that case loadAt stays
     * null and no click analytics are sent.
     */
    private void openNewFragment() {
        Activity activity = MainApplication.getCurrentActivity();
        if (activity == null) {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW,
                    "Current activity was null when trying to open a new activity.");
            setClickable(true);
        } else {
            // An unversioned element first has its reference updated, before any load target is
            // built from it.
            if (!_card.getCollectionElement().isVersioned()) {
                _card.getCollectionElement().getUnversionedReference().update(false);
            }
            // Only update the _collectionElement if it's part of a collection
            final ContentElement<?> content = _card.getContentElement();
            LoadAt loadAt = null;
            if (_collectionElement != null) {
                NavigationController.ScrollDescriptor scrollDescriptor =
                        new NavigationController.ScrollDescriptor(this, false);
                // Stores the clicked content's name as the collection's scroll position, then
                // persists that in the background.
                _collectionElement.setScrollPosition(
                        new CollectionScrollPosition(content.getName()), scrollDescriptor, false);
                _collectionElement.backgroundPersist();

                ContentElement<?> contentElement = _collectionElement.getContentElement();
                // For a search-result collection the target is loaded through the search: its
                // keyword plus a child target of type VIEW for a collection or ARTICLE otherwise,
                // named after the clicked content.
                if (contentElement instanceof Collection &&
                        ((Collection) contentElement).isSearch()) {
                    LoadAt.Target child = new LoadAt.Target(
                            content instanceof Collection ?
                                    LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE,
                                    content.getName());
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT,
                            ((Collection) contentElement).getSearchKeyword(), child);
                } else {
                    // When skipping, the load is indirect and keyed by the card's own collection
                    // element id, and an update check for the content runs on the executor unless
                    // it is a shell. Otherwise the load is direct and keyed by the enclosing
                    // _collectionElement's id.
                    if (shouldSkipLevel(content)) {
                        loadAt = new LoadAt(
                                LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT,
                                _card.getCollectionElement().getId(),
                                null, null, _collectionContext, null);
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!content.isShell()) {
                                    _card.getCollectionElement().getUnversionedReference().
                                            checkForUpdate();
                                }
                            }
                        });
                    } else {
                        loadAt = new LoadAt(
                                LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, _collectionElement.getId(),
                                null, null, _collectionContext, null);
                    }
                }
                // The click is tracked as a collection or an article click according to the
                // clicked content.
                if (content instanceof Collection) {
                    _collectionEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                } else {
                    _articleEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                }
            }

            // This card is passed along with the load target, and clickability is restored once
            // navigation has been requested.
            _collectionContext.getActivity().navigateTo(loadAt, this);
            setClickable(true);
        }
    }

    /**
     * Only on API 21 and later: shows the overlay and animates its alpha from 0.10 to 1.00 over
     * 200 ms.
     */
    public void showTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _transitionView.setVisibility(VISIBLE);
            Animation fadeOut = new AlphaAnimation(0.10f, 1.00f);
            fadeOut.setDuration(200);
            _transitionView.startAnimation(fadeOut);
        }
    }

    /**
     * Fades the overlay from full to zero alpha over 200 ms. AlphaAnimation does not keep its end
     * state by default, so the end listener sets INVISIBLE to stop the overlay reappearing.
     * INVISIBLE keeps its layout, which onLayout assigns anyway.
     */
    public void hideTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animation fadeIn = new AlphaAnimation(1.00f, 0.0f);
            fadeIn.setDuration(200);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _transitionView.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            _transitionView.startAnimation(fadeIn);
        }
    }

    /**
     * Returns the overlay that carries this card's unique transition name.
     */
    public View getTransitionView() {
        return _transitionView;
    }

    //
    // Glide Downloading
    //

    private final RequestListener _glideListener =
        new RequestListener<DpsGlideUrl, GlideDrawable>() {
        // A failed load still counts as done and still requests a prefetch. Returning false leaves
        // Glide to notify the target of the failure as usual.
        @Override
        public boolean onException(
                Exception e,
                DpsGlideUrl model,
                Target<GlideDrawable> target,
                boolean isFirstResource) {
            onThumbnailDone(true);
            return false;
        }

        @Override
        public boolean onResourceReady(
                GlideDrawable resource,
                DpsGlideUrl model,
                Target<GlideDrawable> target,
                boolean isFromMemoryCache,
                boolean isFirstResource) {
            // A null card means that the view has been recycled.
            if (_card != null) {
                // In performance mode the sized URL is rebuilt, so the timing entry opened in
                // loadImage can be closed under the same label. A URL failure here is only logged
                // and does not stop completion handling.
                if (MainApplication.isPerformance()) {
                    ContentElement<?> contentElement = _card.getContentElement();
                    try {
                        String targetUrl = _settingsService.createDeliveryUrl(contentElement.getSelfHref(),
                            contentElement.getDynamicThumbnailHref().
                                getHrefForSize(
                                    _distilledTemplate.image.width,
                                    _distilledTemplate.image.height,
                                    _deviceUtils.getImageSizePercent()));
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST",
                                    "Thumbnail Loaded for " + DpsLog.getName(
                                            _card.getContentElement()) +
                                            PerformanceLogger.URL + targetUrl);
                        }
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
                    }
                }
                // Completion runs only while a card is bound; a recycled view skips the prefetch
                // request.
                onThumbnailDone(true);
            }
            // Returning false lets Glide set the drawable on the thumbnail with its cross-fade.
            return false;
        }
    };

    /**
     * A request starts only when the content has a dynamic thumbnail with a default href and the
     * flag is still false. Short-circuiting means the flag is set only when an href exists. Every
     * other call, including repeated measures of an already-loading card, takes the else branch
     * and repeats onThumbnailDone(true).
     */
    private void loadImage() {
        final ContentElement<?> content = _card.getContentElement();
        if (content.getDynamicThumbnailHref() != null &&
                content.getDynamicThumbnailHref().getDefaultHref() != null &&
                _thumbnailImageLoaded.compareAndSet(false, true)) {
            // The delivery URLs are built on the executor, off the UI thread, and may throw
            // IOException, which is only logged.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String targetUrl = _settingsService.createDeliveryUrl(content.getSelfHref(),
                            content.getDynamicThumbnailHref()
                                .getHrefForSize(
                                    _distilledTemplate.image.width,
                                    _distilledTemplate.image.height,
                                    _deviceUtils.getImageSizePercent()));

                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION,
                                "thumbnail size %s x %s url: %s",
                                _distilledTemplate.image.width,
                                _distilledTemplate.image.height,
                                targetUrl);

                        final String defaultUrl =
                                _settingsService.createDeliveryUrl(content.getSelfHref(),
                                        content.getDynamicThumbnailHref().getDefaultHref());
                        // Only pass the default url along when it differs from the sized one.
                        final String defaultUrlToUse =
                                defaultUrl.equals(targetUrl) ? null : defaultUrl;

                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST",
                                    "Thumbnail Loaded for " +
                                            DpsLog.getName(_card.getContentElement()) +
                                            PerformanceLogger.URL + targetUrl);
                        }
                        // Glide and the thumbnail view are used on the UI thread. The cast
                        // requires _context to be an Activity, and the destroyed check avoids
                        // starting a Glide load for an activity that has already gone away.
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = (Activity)_context;
                                if (!activity.isDestroyed()) {
                                    // Registered before the load starts, so the download manager
                                    // counts the view as pending until onThumbnailDone unregisters
                                    // it from a Glide callback.
                                    _downloadManager.registerPendingGlideView(ImageCardView.this);

                                    // The model carries the enclosing collection's content
                                    // element, the sized URL and the optional default URL.
                                    // centerCrop fills the template-sized view, and SOURCE caches
                                    // the downloaded original on disk.
                                    Glide.with(_context)
                                        .load(
                                            new DpsGlideUrl(
                                                _collectionElement.getContentElement(),
                                                targetUrl,
                                                defaultUrlToUse))
                                        .listener(_glideListener)
                                        .centerCrop()
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .into(_thumbnail);
                                }
                            }
                        });
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load thumbnail url");
                    }
                }
            });
        } else {
            onThumbnailDone(true);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Detaching counts as finishing without success: the view is unregistered, and any pending
     * prefetch for the bound card is cancelled.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onThumbnailDone(false);
    }

    /**
     * Unregisters the view first, even for a recycled view with no card. With a card bound it
     * reports completion and then, unless DisableCardPrefetch is set, requests a CARD_PREFETCH
     * operation keyed by the card when prefetchCard is true, or cancels that operation when it is
     * false.
     */
    private void onThumbnailDone(boolean prefetchCard) {
        _downloadManager.unregisterPendingGlideView(this);

        // A null card means that the view has been recycled.
        if (_card != null) {
            onDownloadComplete();
            if (!_preferencesService.getBoolean(
                    "DisableCardPrefetch", false)) {
                if (prefetchCard) {
                    _operationManager.requestOperation(OperationTaskType.CARD_PREFETCH, _card,
                            new PrefetchOperationCreator(_operationFactory, _card), false);
                } else {
                    _operationManager.cancelOperation(OperationTaskType.CARD_PREFETCH, _card);
                }
            }
        }
    }
}
