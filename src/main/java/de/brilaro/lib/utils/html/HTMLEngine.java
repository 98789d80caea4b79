/*
 * Turns an HTML DOM document into a tree of paragraph blocks, lays it out in a viewport and paints
 * it onto a Canvas. buildRenderTree collects every <p> under <body> together with its cascaded
 * RenderStyle, gets one block per paragraph from BlockElement.InlineTextFactory and wraps the
 * blocks in a root BlockElement. During these steps the engine itself serves as the LayoutContext,
 * supplying the canvas rectangle, unit conversion and the Android Context. Calls go in this order:
 * build, then layout, then paint.
 */
package de.brilaro.lib.utils.html;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Pair;

import de.brilaro.lib.graphics.Unit;
import de.brilaro.lib.utils.xml.XMLHelper;
import de.brilaro.lib.widget.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLEngine implements BlockElement.LayoutContext {
    private BlockElement mRenderTree;
    private Context mContext;
    private RectF mCanvasRect = new RectF();
    private float mPTTO10MMScale;
    private int mDPI;
    private float mViewportWidth;
    private float mViewportHeight;

    public HTMLEngine(Context ctx) {
        mContext = ctx;
        mPTTO10MMScale = 3.527778f;
        mDPI = 180;
    }

    public String serializeRenderTree() {
        try {
            // Serializes the whole owner document of the root element, not just the body; any
            // exception, including having no tree, returns an empty string.
            Element root = mRenderTree.mElement;
            return XMLHelper.transform(root.getOwnerDocument());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public BlockElement getRenderTree() {
        return mRenderTree;
    }

    public void buildRenderTree(Document doc) {
        // Reset first so that a failed build leaves no tree, in which case paintRenderTree draws
        // nothing.
        mRenderTree = null;
        try {
            Element body = XMLHelper.getFirstImmediateChild(
                    doc.getDocumentElement(), "body");
            // The base style comes from <body> alone and is used for the root block;
            // findParagraphs parses body once more on top of it.
            RenderStyle baseRenderStyle = new RenderStyle();
            baseRenderStyle.parse(mContext, body);
            ArrayList<Pair<Element, RenderStyle>> paragraphs = new ArrayList<Pair<Element, RenderStyle>>();
            findParagraphs(body, paragraphs, baseRenderStyle);
            ArrayList<FormatableElement> elems = new ArrayList<FormatableElement>();
            BlockElement.InlineTextFactory factory = new BlockElement.InlineTextFactory();
            for (Pair<Element, RenderStyle> p : paragraphs) {
                FormatableElement blockElem = factory
                        .createBlockFromTag(this, p.first, p.second);
                elems.add(blockElem);
            }

            mRenderTree = new BlockElement(doc.getDocumentElement(),
                    elems, baseRenderStyle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree depth-first, and at each level inherits the parent style and then overlays
     * the element's own style attribute. A <p> is recorded with the style of its enclosing
     * element, not its own, and its children are not searched, so a <p> nested inside another is
     * not collected separately. Text and other non-element nodes are skipped.
     */
    private void findParagraphs(Element root, List<Pair<Element, RenderStyle>> res, RenderStyle parentStyle) {

        RenderStyle currentStyle = new RenderStyle();
        currentStyle.inherit(parentStyle);
        currentStyle.parse(mContext, root);

        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element elem = (Element) node;
            if (elem.getNodeName().toLowerCase().equals("p")) {
                res.add(new Pair<Element, RenderStyle>(elem, currentStyle));
            } else {
                findParagraphs(elem, res, currentStyle);
            }
        }
    }


    /**
     * For example, 12 pt gives 12 × 3.527778 ≈ 42.33 px.
     */
    public float ptToPx(float pt) {
        return mPTTO10MMScale * pt;
    }

    /**
     * Ten pixels per millimetre, so 5 mm gives 50 px.
     */
    public float mmToPx(float mm) {
        return 10 * mm;
    }

    @Override
    public RectF getCanvasRect() {
        return mCanvasRect;
    }

    @Override
    public float convert(float value, Unit from, Unit to) {
        // Only DIP to PIXEL and POINT to PIXEL change the value; every other pair of units returns
        // it unchanged.
        switch (from) {
            case DIP:
                switch (to) {
                    case PIXEL:
                        value = ViewHelper.dipToSubPix(mContext, value);
                        break;
                }
                break;
            case POINT:
                switch (to) {
                    case PIXEL:
                        value = ptToPx(value);
                        break;
                }
                break;
        }
        return value;
    }

    @Override
    public Context getAndroidContext() {
        return mContext;
    }

    public float getViewportWidth() {
        return mViewportWidth;
    }


    public float getViewportHeight() {
        return mViewportHeight;
    }

    /**
     * Needs a tree built by buildRenderTree. The canvas rectangle starts at the origin and has the
     * viewport size; measuring passes this engine to the tree as its context, and layout then
     * positions the tree inside that rectangle.
     */
    public void layoutRenderTree(float viewportWidth, float viewportHeight) {
        mViewportWidth = viewportWidth;
        mViewportHeight = viewportHeight;
        mCanvasRect.set(0, 0, viewportWidth, viewportHeight);
        mRenderTree.measure(this);
        mRenderTree.layout(mCanvasRect);
    }

    public void paintRenderTree(Canvas canvas) {
        if (mRenderTree != null) {
            mRenderTree.draw(canvas);
        }
    }
}
