/*
 * Launches the app through Host and, for each page index, switches the pager, lets pending work
 * run via Host.idle, draws the window's decor view into a bitmap saved as a PNG under target/,
 * then prints the visible, non-empty texts of that page's fragment. The index serves as both pager
 * position and registered-fragment key, so PAGES order must follow the pager's pages.
 */
package com.example.pricesmart.socialparty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the app in its host and writes a PNG of each page to target/, printing
 * the page's texts. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String[] PAGES = {"settings", "radar", "messages"};

    @Test
    public void start() throws Exception {
        MainActivity main = Host.launch();
        for (int page = 0; page < PAGES.length; page++) {
            // Passing false skips the smooth scroll, so the page is current before drawing.
            main.vpPager.setCurrentItem(page, false);
            Host.idle(3000);
            View root = main.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a zero width or height, so the window must already be
            // laid out here.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/page-" + page + "-" + PAGES[page] + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Page " + page + " (" + PAGES[page] + "), written to target/page-" + page + "-" + PAGES[page] + ".png");
            print(main.adapterViewPager.getRegisteredFragment(page).getView());
        }
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped along with its whole
     * subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
