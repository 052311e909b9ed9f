package app.sequence;

import kotlin.sequences.Sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;

import widget.WidgetHelper;

public abstract class Sequences {
    /**
     * Empty input returns the shared EmptyList.INSTANCE and one element gives a singleton list.
     * Only two or more elements build a new ArrayList.
     */
    public static List toList(Sequence source) {
        Iterator iterator = source.iterator();
        if (!iterator.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object next = iterator.next();
        if (!iterator.hasNext()) {
            return WidgetHelper.singletonList(next);
        }
        ArrayList list = new ArrayList();
        list.add(next);
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
