package app.sequence;

import app.sequence.b_2;
import app.sequence.d_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import q1.k_2;

import widget.WidgetHelper;

public abstract class Sequences extends d_2 {
    /**
     * Empty input returns the shared k_2.b and one element gives a singleton list. Only two or
     * more elements build a new ArrayList.
     */
    public static List toList(b_2 source) {
        Iterator iterator = source.iterator();
        if (!iterator.hasNext()) {
            return k_2.b;
        }
        Object next = iterator.next();
        if (!iterator.hasNext()) {
            return WidgetHelper.singletonListOf(next);
        }
        ArrayList list = new ArrayList();
        list.add(next);
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
