// Stand-in for LemonHello4Android's LemonHelloInfo: title, text, font sizes (sp), action button
// height (dp), actions and event delegate of a dialog; show(Context) opens it as a LemonHelloView.
package net.lemonsoft.lemonhello;

import android.content.Context;

import net.lemonsoft.lemonhello.adapter.LemonHelloEventDelegateAdapter;

import java.util.ArrayList;
import java.util.List;

public class LemonHelloInfo {

    String title;
    String content;
    int titleFontSize = 18;
    int contentFontSize = 15;
    int buttonFontSize = 16;
    int actionLineHeight = 48;
    final List<LemonHelloAction> actions = new ArrayList<LemonHelloAction>();
    LemonHelloEventDelegateAdapter eventDelegate = null;

    public LemonHelloInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public LemonHelloInfo setContent(String content) {
        this.content = content;
        return this;
    }

    public LemonHelloInfo setTitleFontSize(int size) {
        titleFontSize = size;
        return this;
    }

    public LemonHelloInfo setContentFontSize(int size) {
        contentFontSize = size;
        return this;
    }

    public LemonHelloInfo setButtonFontSize(int size) {
        buttonFontSize = size;
        return this;
    }

    public LemonHelloInfo setActionLineHeight(int height) {
        actionLineHeight = height;
        return this;
    }

    public LemonHelloInfo addAction(LemonHelloAction action) {
        actions.add(action);
        return this;
    }

    public LemonHelloInfo setEventDelegate(LemonHelloEventDelegateAdapter eventDelegate) {
        this.eventDelegate = eventDelegate;
        return this;
    }

    public void show(Context context) {
        new LemonHelloView(context, this);
    }
}
