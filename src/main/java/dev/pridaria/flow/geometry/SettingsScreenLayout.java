/*
 * Derives every settings-screen position from the screen size. Width and height are first raised
 * to at least 320 by 238, and heights under 270 switch to tighter compact spacing. The mode, hex,
 * RGB label and slider rows chain downward from a top row, while the texture rows chain upward
 * from the buttons row. Changing one offset therefore moves every row after it in its chain.
 * Layout's equals and hashCode cover all thirty components.
 */
package dev.pridaria.flow.geometry;

/** Pure GUI-unit placement math for the settings panels. */
public final class SettingsScreenLayout {
    private SettingsScreenLayout() {}

    public static final int MIN_WIDTH = 320;
    public static final int MIN_HEIGHT = 238;
    public static final int TEXT_HEIGHT = 9;
    public static final int BUTTON_HEIGHT = 20;
    public static final int SLIDER_HEIGHT = 16;

    public record Layout(int contentWidth, int contentHeight, boolean requiresScroll,
                         int titleY, int tabsX, int tabsY, int tabWidth,
                         int scopeY, int searchY, int listX, int listWidth, int rightX, int rightWidth,
                         int listTop, int listBottom, int entityNameY, int entityIdY, int modeY,
                         int hexY, int rgbLabelY, int sliderTop, int sliderStep,
                         int buttonsY, int statusY, int texturePreviewTop, int texturePreviewBottom,
                         int textureAnimatedY, int textureSelectionY, int textureActionY, int textureToolsY) {

        /**
         * Only channels 0 to 2 exist; in the non-compact layout channel 2 sits at sliderTop + 44.
         */
        public int sliderY(int channel) {
            if (channel < 0 || channel > 2) throw new IllegalArgumentException("Invalid RGB channel");
            return sliderTop + channel * sliderStep;
        }

        /**
         * At the minimum 238 height this is 148 - 86 = 62.
         */
        public int texturePreviewHeight() { return texturePreviewBottom - texturePreviewTop; }

        @Override public boolean equals(Object other) {
            return other instanceof Layout that && contentWidth == that.contentWidth
                    && contentHeight == that.contentHeight && requiresScroll == that.requiresScroll
                    && titleY == that.titleY && tabsX == that.tabsX && tabsY == that.tabsY
                    && tabWidth == that.tabWidth && scopeY == that.scopeY && searchY == that.searchY
                    && listX == that.listX && listWidth == that.listWidth && rightX == that.rightX
                    && rightWidth == that.rightWidth && listTop == that.listTop
                    && listBottom == that.listBottom && entityNameY == that.entityNameY
                    && entityIdY == that.entityIdY && modeY == that.modeY && hexY == that.hexY
                    && rgbLabelY == that.rgbLabelY && sliderTop == that.sliderTop
                    && sliderStep == that.sliderStep && buttonsY == that.buttonsY
                    && statusY == that.statusY && texturePreviewTop == that.texturePreviewTop
                    && texturePreviewBottom == that.texturePreviewBottom
                    && textureAnimatedY == that.textureAnimatedY
                    && textureSelectionY == that.textureSelectionY
                    && textureActionY == that.textureActionY && textureToolsY == that.textureToolsY;
        }

        @Override public int hashCode() {
            int h = contentWidth;
            // 1231 and 1237 are the same values Boolean.hashCode uses.
            h = 31 * h + contentHeight; h = 31 * h + (requiresScroll ? 1231 : 1237);
            h = 31 * h + titleY; h = 31 * h + tabsX; h = 31 * h + tabsY; h = 31 * h + tabWidth;
            h = 31 * h + scopeY; h = 31 * h + searchY; h = 31 * h + listX; h = 31 * h + listWidth;
            h = 31 * h + rightX; h = 31 * h + rightWidth; h = 31 * h + listTop; h = 31 * h + listBottom;
            h = 31 * h + entityNameY; h = 31 * h + entityIdY; h = 31 * h + modeY; h = 31 * h + hexY;
            h = 31 * h + rgbLabelY; h = 31 * h + sliderTop; h = 31 * h + sliderStep;
            h = 31 * h + buttonsY; h = 31 * h + statusY; h = 31 * h + texturePreviewTop;
            h = 31 * h + texturePreviewBottom; h = 31 * h + textureAnimatedY;
            h = 31 * h + textureSelectionY; h = 31 * h + textureActionY; h = 31 * h + textureToolsY;
            return h;
        }
    }

    public static Layout of(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid screen dimensions");
        // requiresScroll below compares the raw size against these raised values, so it is true
        // only when the screen was smaller than the minimum.
        int w = Math.max(MIN_WIDTH, width), h = Math.max(MIN_HEIGHT, height);
        // Decided on the raised height, so a 200-high screen becomes 238 and is compact.
        boolean compact = h < 270;
        int top = compact ? 62 : 70;
        // Two fifths of width minus 36, held between 110 and 260; long math keeps huge widths from
        // overflowing. w=320 gives 284*2/5 = 113; w=1000 gives 385, held at 260.
        int list = Math.max(110, Math.min(260, (int) ((w - 36L) * 2L / 5L)));
        // The right column starts 26 units past the list width and keeps a 12-unit right margin;
        // at w=320 it starts at 139 and is 169 wide.
        int right = list + 26, rightW = w - right - 12;
        // Tabs are at most 540 wide, centred, and each is a third of that width.
        int tabsW = Math.min(w - 24, 540), tabsX = (w - tabsW) / 2;

        // Compact example: top 62, mode 86, hex 109, RGB label 132, sliders at 144, 162 and 180.
        int modeY = top + (compact ? 24 : 30), hexY = modeY + (compact ? 23 : 26);
        int rgbLabel = hexY + (compact ? 23 : 24);
        int sliderTop = rgbLabel + 12;
        int sliderStep = compact ? 18 : 22;

        // Buttons and status are anchored to the bottom edge, 39 and 16 units above it.
        int buttonsY = h - 39, statusY = h - 16;

        // Texture rows stack upward from the buttons row: at h=238 tools 199, action 175,
        // selection 163, animated 151.
        int toolsY = buttonsY, actionY = toolsY - 24;
        int selectionY = actionY - 12, animatedY = selectionY - 12;

        // Arguments must follow the record's component order; searchY and entityNameY both equal
        // top, listX is fixed at 12, and the list ends 4 units above the buttons.
        return new Layout(w, h, width < w || height < h, compact ? 8 : 10, tabsX, compact ? 24 : 27,
                tabsW / 3, compact ? 48 : 53, top, 12, list, right, rightW, top + 24, buttonsY - 4,
                top, top + (compact ? 12 : 13), modeY, hexY, rgbLabel,
                sliderTop, sliderStep, buttonsY, statusY, top + 24, animatedY - 3,
                animatedY, selectionY, actionY, toolsY);
    }
}
