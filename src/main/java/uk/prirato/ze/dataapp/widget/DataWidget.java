/*
 * Home-screen widget provider whose behaviour comes entirely from RNWidgetProvider.
 */
package uk.prirato.ze.dataapp.widget;

import com.reactnativeandroidwidget.RNWidgetProvider;

public class DataWidget extends RNWidgetProvider {}
