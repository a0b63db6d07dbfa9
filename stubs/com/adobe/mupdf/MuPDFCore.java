/*
 * Stand-in for the MuPDF renderer: one open PDF file. Only the members the app calls. The page
 * count, the page boxes and the link annotations are read from the file itself, and pages are
 * drawn, with Apache PDFBox. The file is read into memory once, so an interrupted render thread
 * cannot close it. A page that PDFBox cannot draw stays a plain white (or, for an overlay, clear)
 * bitmap of the asked size.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.OpenMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {
    private static final String TAG = "MuPDFCore";

    private PDDocument _document;
    private final PDFRenderer _renderer;

    // Throws when the file is missing or is not a PDF.
    public MuPDFCore(Context context, String filename) throws IOException {
        InputStream in = new FileInputStream(filename);
        try {
            _document = Loader.loadPDF(new RandomAccessReadBuffer(in));
        } finally {
            in.close();
        }
        _renderer = new PDFRenderer(_document);
    }

    public synchronized int countPages() {
        return _document.getNumberOfPages();
    }

    // The link annotations of a page (zero-based), in page units from the page's top left.
    public synchronized LinkInfo[] getPageLinks(int page) throws IOException {
        PDRectangle box = _document.getPage(page).getCropBox();
        List<LinkInfo> links = new ArrayList<LinkInfo>();

        for (PDAnnotation annotation : _document.getPage(page).getAnnotations()) {
            if (!(annotation instanceof PDAnnotationLink) || annotation.getRectangle() == null) {
                continue;
            }
            PDAnnotationLink link = (PDAnnotationLink) annotation;
            PDRectangle r = link.getRectangle();
            float left = r.getLowerLeftX() - box.getLowerLeftX();
            float top = box.getUpperRightY() - r.getUpperRightY();
            float right = r.getUpperRightX() - box.getLowerLeftX();
            float bottom = box.getUpperRightY() - r.getLowerLeftY();

            PDAction action = link.getAction();
            PDDestination destination = link.getDestination();
            if (action instanceof PDActionURI) {
                links.add(new LinkInfoExternal(left, top, right, bottom, ((PDActionURI) action).getURI()));
            } else if (action instanceof PDActionRemoteGoTo) {
                PDActionRemoteGoTo remote = (PDActionRemoteGoTo) action;
                PDFileSpecification file = remote.getFile();
                links.add(new LinkInfoRemote(left, top, right, bottom, file != null ? file.getFile() : null,
                        remotePageNumber(remote.getD()), remote.getOpenInNewWindow() == OpenMode.NEW_WINDOW));
            } else if (action instanceof PDActionGoTo) {
                destination = ((PDActionGoTo) action).getDestination();
            }

            if (action == null || action instanceof PDActionGoTo) {
                int target = pageNumber(destination);
                if (target >= 0) {
                    links.add(new LinkInfoInternal(left, top, right, bottom, target));
                }
            }
        }
        return links.toArray(new LinkInfo[links.size()]);
    }

    // Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH pixels
    // into the bitmap's top left.
    public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY,
                                      int patchW, int patchH, boolean isOverlay) {
        int width = Math.min(patchW, bitmap.getWidth());
        int height = Math.min(patchH, bitmap.getHeight());
        if (width <= 0 || height <= 0) {
            return;
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page with the background colour before drawing.
        graphics.setBackground(isOverlay ? new Color(0, 0, 0, 0) : Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        try {
            PDRectangle box = _document.getPage(page).getCropBox();
            graphics.translate(-patchX, -patchY);
            _renderer.renderPageToGraphics(page, graphics, pageW / box.getWidth(), pageH / box.getHeight());
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Page " + page + " could not be drawn: " + e);
        } finally {
            graphics.dispose();
        }

        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    public synchronized void onDestroy() {
        if (_document != null) {
            try {
                _document.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e);
            }
            _document = null;
        }
    }

    private int pageNumber(PDDestination destination) throws IOException {
        if (destination instanceof PDNamedDestination) {
            destination = _document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
        }
        return destination instanceof PDPageDestination ? ((PDPageDestination) destination).retrievePageNumber() : -1;
    }

    // A remote destination names its page by number, first in its array.
    private static int remotePageNumber(COSBase destination) {
        if (destination instanceof COSArray && ((COSArray) destination).size() > 0
                && ((COSArray) destination).get(0) instanceof COSInteger) {
            return ((COSInteger) ((COSArray) destination).get(0)).intValue();
        }
        return -1;
    }
}
