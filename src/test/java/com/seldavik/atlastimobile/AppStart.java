/*
 * Launches MainActivity through a launcher intent under Robolectric with native graphics and lets
 * its main looper run for about two seconds. It then prints the window's visible view tree and the
 * tree of each dialog fragment that has a dialog, and renders the window into a PNG. The print
 * helper walks views depth-first and indents each level by two more spaces. Nothing is asserted,
 * so the run passes whenever no exception is thrown.
 */
package com.seldavik.atlastimobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: launches the app as Android's launcher would, under Robolectric (the
 * app's host here), prints what the screen shows and writes it to target/start.png.
 * Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The MAIN action, LAUNCHER category and explicit component make the activity see the
        // intent a home-screen tap would give it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.seldavik.atlastimobile", MainActivity.class.getName());
        // setup() runs create, start, post-create, resume and visible, so the window has a
        // laid-out decor view before it is read.
        Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Forty rounds of a real 50 ms sleep, each followed by draining the main looper, give work
        // handed to the main thread about two seconds to run before the screen is read.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(a.getMainLooper()).idle();
        }
        View root = a.getWindow().getDecorView();
        // The cast assumes MainActivity is an AppCompatActivity; a null support action bar would
        // throw here.
        System.out.println("=== " + a.getClass().getSimpleName() + ": "
                + ((AppCompatActivity) a).getSupportActionBar().getTitle());
        print(root, "");
        // A dialog fragment draws in its own window, outside the activity's decor view, so each
        // one that has a dialog is printed on its own.
        for (Fragment f : ((AppCompatActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                System.out.println("=== dialog " + f.getClass().getSimpleName());
                print(((DialogFragment) f).getDialog().getWindow().getDecorView(), "");
            }
        }
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the process's working directory, and FileOutputStream does not
        // create a missing target folder.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen written to " + png.getAbsolutePath());
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // The branches exclude each other: a WebView shows its URL, a TextView shows its text only
        // when that is non-empty, and an empty TextView or any other view shows its content
        // description if it has one.
        if (v instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) v).getUrl());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (v.getContentDescription() != null) {
            System.out.println(indent + v.getClass().getSimpleName() + " [" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            // Children are printed in child order with two more spaces of indent than their
            // parent.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
