/*
 * Computes the pixel rectangles for the manager and editor screens from the screen size. Each call
 * is a pure function that returns a record of Rects.
 */
package com.mivinor.inner_voice.client;

final class InnerVoiceEditorLayout {
    static final int HEADER_HEIGHT = 36;
    static final int FOOTER_HEIGHT = 30;
    static final int GAP = 6;

    private InnerVoiceEditorLayout() {
    }

    static Manager manager(int width, int height) {
        int railWidth = width < 560 ? 76 : 96;
        // The inspector appears only at widths of 680 and up, sized to a quarter of the width
        // clamped to 190–244. Otherwise it is zero.
        int inspectorWidth = width >= 680 ? Math.min(244, Math.max(190, width / 4)) : 0;
        Rect rail = new Rect(0, HEADER_HEIGHT, railWidth, height - HEADER_HEIGHT - FOOTER_HEIGHT);
        // With an inspector there are three gaps, otherwise two. At 800×400 the rail is 96 wide,
        // the list sits at x 102 with width 486 and height 322, and the inspector is at x 594 with
        // width 200.
        Rect list = new Rect(rail.right() + GAP, HEADER_HEIGHT + GAP,
            width - railWidth - inspectorWidth - GAP * (inspectorWidth > 0 ? 3 : 2),
            height - HEADER_HEIGHT - FOOTER_HEIGHT - GAP * 2);
        Rect inspector = inspectorWidth == 0 ? Rect.EMPTY : new Rect(list.right() + GAP, list.y(), inspectorWidth, list.height());
        return new Manager(new Rect(0, 0, width, HEADER_HEIGHT), rail, list, inspector,
            new Rect(0, height - FOOTER_HEIGHT, width, FOOTER_HEIGHT));
    }

    /**
     * Places a 20 px strip below kindCount rail entries, each 22 or 25 px high depending on the
     * rail height.
     */
    static Rect managerVolume(Manager layout, int kindCount) {
        int step = layout.rail().height() < 220 ? 22 : 25;
        return new Rect(layout.rail().x() + 6, layout.rail().y() + 8 + kindCount * step + 4,
            layout.rail().width() - 12, 20);
    }

    static Editor editor(int width, int height) {
        int top = 20;
        int bottom = height - 5;
        // The root is at least 320 wide, so on narrower screens rootX goes negative. A width of
        // 300 gives -10.
        int rootWidth = Math.max(320, width - 18);
        int rootX = (width - rootWidth) / 2;
        int gap = width < 560 ? 8 : 12;
        int navWidth = Math.min(86, Math.max(68, rootWidth / 10));
        // At width 1000, with rootWidth 982, the nav is 86, the preview 327 and the work area 545.
        int previewWidth = Math.min(width < 560 ? 150 : 360, Math.max(126, rootWidth / 3));
        int workWidth = Math.max(110, rootWidth - navWidth - previewWidth - gap * 2);
        Rect nav = new Rect(rootX, top, navWidth, bottom - top);
        Rect work = new Rect(nav.right() + gap, top, workWidth, bottom - top);
        Rect preview = new Rect(work.right() + gap, top, previewWidth, bottom - top);
        // The footer takes the preview's last 21 px, and the preview content stops 10 px above it.
        Rect footer = new Rect(preview.x(), preview.bottom() - 21, preview.width(), 20);
        Rect previewContent = new Rect(preview.x(), preview.y(), preview.width(), footer.y() - preview.y() - 10);
        return new Editor(new Rect(rootX, 7, rootWidth, Math.max(18, top - 9)), nav, work, preview, previewContent, footer);
    }

    /**
     * Rectangle whose bounds include x and y but exclude right() and bottom().
     */
    record Rect(int x, int y, int width, int height) {
        static final Rect EMPTY = new Rect(0, 0, 0, 0);

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double px, double py) {
            return px >= x && px < right() && py >= y && py < bottom();
        }

        boolean isEmpty() {
            return width <= 0 || height <= 0;
        }
    }

    record Manager(Rect header, Rect rail, Rect list, Rect inspector, Rect footer) {
    }

    record Editor(Rect header, Rect nav, Rect work, Rect preview, Rect previewContent, Rect footer) {
    }
}
