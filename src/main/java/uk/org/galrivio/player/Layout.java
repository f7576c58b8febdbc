package uk.org.galrivio.player;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.LayoutExpiredEvent;
import uk.org.galrivio.events.OverlayRefreshEvent;
import uk.org.galrivio.events.SubWidgetStartEvent;
import uk.org.galrivio.xmds.AppSettings;

/**
 * A layout file from the library: regions that each play their media in turn
 */
public class Layout {
    private final Player player;
    private final ScheduleItem scheduleItem;
    private final FrameLayout container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Region> regions = new ArrayList<>();
    private Dimensions dimensions;
    private Element xlf;
    private FrameLayout view;
    private boolean running;
    private boolean stopped;
    private int regionsPlayed;
    public long modifiedDate;

    public Layout(Player player, Dimensions dimensions, ScheduleItem scheduleItem, FrameLayout container) {
        this.player = player;
        this.dimensions = dimensions;
        this.scheduleItem = scheduleItem;
        this.container = container;
    }

    public static Layout createSplashScreen(Player player, Dimensions dimensions, FrameLayout container) throws Exception {
        Layout layout = new Layout(player, dimensions, ScheduleItem.createDefault(), container);
        layout.prepare();
        return layout;
    }

    /**
     * Parse the layout file; builds no views, so it may run off the main thread
     */
    public void prepare() throws Exception {
        File file = AssetStore.getFile(player, scheduleItem.layoutFile);
        modifiedDate = file.lastModified();
        xlf = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    public boolean canRun() {
        if (xlf == null)
            return false;

        NodeList uris = xlf.getElementsByTagName("uri");
        for (int i = 0; i < uris.getLength(); i++) {
            if (!AssetStore.getFile(player, uris.item(i).getTextContent().trim()).exists())
                return false;
        }
        return true;
    }

    public void start() {
        view = new FrameLayout(player);
        if (xlf.hasAttribute("bgcolor"))
            view.setBackgroundColor(Color.parseColor(xlf.getAttribute("bgcolor")));

        regions.clear();
        regionsPlayed = 0;
        NodeList regionElements = xlf.getElementsByTagName("region");
        for (int i = 0; i < regionElements.getLength(); i++)
            regions.add(new Region((Element) regionElements.item(i)));

        setDimensions(dimensions);
        container.addView(view);
        running = true;
        stopped = false;

        for (Region region : regions)
            region.show(0);

        if (!scheduleItem.overlay)
            EventBus.getDefault().post(new OverlayRefreshEvent());
    }

    public void stop(boolean force) {
        handler.removeCallbacksAndMessages(null);
        running = false;
        stopped = true;
    }

    /**
     * stop() completes at once
     */
    public boolean isStopping() {
        return false;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isRunning() {
        return running;
    }

    public void resume() {
        if (view == null || running)
            return;

        running = true;
        stopped = false;
        for (Region region : regions)
            region.show(region.sequence);
    }

    public void destroy() {
        stop(true);
        final View removed = view;
        if (removed != null)
            handler.post(() -> container.removeView(removed));
    }

    public void bringToFront() {
        if (view != null)
            view.bringToFront();
    }

    public void setDimensions(Dimensions dimensions) {
        this.dimensions = dimensions;
        if (view == null)
            return;

        view.setLayoutParams(params(dimensions.left, dimensions.top, dimensions.width, dimensions.height));
        float scaleX = dimensions.width / attribute(xlf, "width");
        float scaleY = dimensions.height / attribute(xlf, "height");
        for (Region region : regions) {
            Element element = region.element;
            region.frame.setLayoutParams(params(Math.round(attribute(element, "left") * scaleX), Math.round(attribute(element, "top") * scaleY),
                    Math.round(attribute(element, "width") * scaleX), Math.round(attribute(element, "height") * scaleY)));
        }
    }

    public void startSubWidget(String regionId, String widgetId, int sequence) {
        for (Region region : regions) {
            if (region.id.equals(regionId) && region.sequence != sequence && sequence < region.media.getLength()
                    && widgetId.equals(region.media(sequence).getAttribute("id"))) {
                handler.removeCallbacks(region.next);
                region.show(sequence);
            }
        }
    }

    public int getLayoutId() {
        return scheduleItem.layoutId;
    }

    public int getEventId() {
        return scheduleItem.eventId;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    private static float attribute(Element element, String name) {
        return Float.parseFloat(element.getAttribute(name));
    }

    private static FrameLayout.LayoutParams params(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    private class Region {
        final Element element;
        final String id;
        final FrameLayout frame = new FrameLayout(player);
        final NodeList media;
        int sequence;
        boolean played;
        final Runnable next = () -> show(sequence + 1);

        Region(Element element) {
            this.element = element;
            this.id = element.getAttribute("id");
            this.media = element.getElementsByTagName("media");
            view.addView(frame);
        }

        Element media(int index) {
            return (Element) media.item(index);
        }

        void show(int index) {
            if (media.getLength() == 0)
                return;

            if (index >= media.getLength()) {
                index = 0;
                if (!played) {
                    played = true;
                    if (++regionsPlayed == regions.size())
                        EventBus.getDefault().post(new LayoutExpiredEvent(scheduleItem, scheduleItem.overlay));
                }
            }

            sequence = index;
            Element widget = media(index);
            String uri = widget.getElementsByTagName("uri").item(0).getTextContent().trim();
            View content;
            if (widget.getAttribute("type").equals("image")) {
                ImageView image = new ImageView(player);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setImageBitmap(BitmapFactory.decodeFile(AssetStore.getFile(player, uri).getPath()));
                content = image;
            } else {
                WebView web = new WebView(player);
                web.loadUrl(AppSettings.getWebServerUrl() + uri);
                content = web;
            }
            frame.removeAllViews();
            frame.addView(content);

            if (AppSettings.isSyncEnabled())
                EventBus.getDefault().post(new SubWidgetStartEvent(getEventId(), getLayoutId(), id, widget.getAttribute("id"), index));

            handler.postDelayed(next, (long) (attribute(widget, "duration") * 1000));
        }
    }
}
