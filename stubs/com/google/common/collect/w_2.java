// Stand-in for a renamed copy of Guava's ImmutableList: u(e) is ImmutableList.of(e), handed on to the JDK's List.of.
package com.google.common.collect;

import java.util.AbstractList;
import java.util.List;

public class w_2<E> extends AbstractList<E> {

    private final List<E> items;

    private w_2(List<E> items) {
        this.items = items;
    }

    public static <E> w_2<E> u(E element) {
        return new w_2<>(List.of(element));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
