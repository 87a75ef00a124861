// Stand-in for LemonHello4Android's LemonHelloEventDelegateAdapter: event hooks with empty
// defaults. onMaskTouch is called when the user touches outside the dialog (or goes back).
package net.lemonsoft.lemonhello.adapter;

import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;

public class LemonHelloEventDelegateAdapter {

    public void onMaskTouch(LemonHelloView helloView, LemonHelloInfo helloInfo) {
    }
}
