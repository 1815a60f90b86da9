// Stand-in for the platform's base-data field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    // What the platform does when the user opens the picker.
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        listeners.forEach(l -> l.beforeF7Select(event));
    }
}
