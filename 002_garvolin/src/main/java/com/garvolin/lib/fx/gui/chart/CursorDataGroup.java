/*
 * Groups a named set of cursor readings under one cursor label, each reading being a name,
 * preformatted value text and a color.
 */
package com.garvolin.lib.fx.gui.chart;

import com.garvolin.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

public class CursorDataGroup {
    static final com.garvolin.lib.log.Logger LOG = Logger.getLogger(CursorDataGroup.class);

    private final String mName;
    private final String mCursorLabel;

    /**
     * An immutable reading; the value is already text, so no formatting happens here.
     */
    public static class Point {
        private final String mName;
        private final String mValue;
        private final Color mColor;

        public Point(final String name, final String value, final Color color) {
            mName = name;
            mValue = value;
            mColor = color;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }

        public Color getColor() {
            return mColor;
        }
    }

    private final List<Point> mPoints = new ArrayList<>();

    public CursorDataGroup(final String name, final String cursorLabel) {
        mName = name;
        mCursorLabel = cursorLabel;
    }

    public String getName() {
        return mName;
    }

    public String getCursorLabel() {
        return mCursorLabel;
    }

    /**
     * Returns the internal list itself, so callers fill the group by adding to it.
     */
    public List<Point> getPoints() {
        return mPoints;
    }
}
