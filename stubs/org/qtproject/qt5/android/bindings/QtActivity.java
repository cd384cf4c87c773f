// Stand-in for Qt 5's QtActivity (org.qtproject.qt5.android.bindings), the activity that loads
// the Qt (C++) program. A plain Activity; the keys that reach it are recorded as the Qt side's.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.view.KeyEvent;

public class QtActivity extends Activity {
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        QtSide.record("onKeyDown(" + keyCode + ")");
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        QtSide.record("onKeyUp(" + keyCode + ")");
        return true;
    }
}
