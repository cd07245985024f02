/*
 * A Vector that sorts its own storage in place with a recursive quicksort, ordering elements by
 * their Sortable compare method. sort holds the vector's lock for the whole run, and quicksort and
 * swap work directly on elementData within that lock. Every element must implement Sortable, or
 * the cast throws ClassCastException.
 */
package com.sun.javacard.jcasm;

import java.util.Vector;

public class SortableVector<E> extends Vector<E> 
{

    private static final long serialVersionUID = 738718623903620322L;

    public final synchronized void sort()
    {
        if (elementCount < 2) {
            return;
        }
        quicksort(0, elementCount-1);
    }

    private void quicksort(int leftBound, int rightBound)
    {
        if (leftBound >= rightBound) {
            return;
        }
        // The last element is the pivot. Example [3,1,2]: 3 and 1 are swapped to give [1,3,2], the
        // scans cross, and the pivot is swapped into index 1, giving [1,2,3].
        Sortable pivot = (Sortable) elementData[rightBound];

        int leftIndex  = leftBound;
        int rightIndex = rightBound-1;
        while (leftIndex <= rightIndex) {
            while (leftIndex <= rightIndex
                    && ((Sortable) elementData[leftIndex]).compare(pivot) <= 0) {
                ++leftIndex;
            }
            while (rightIndex >= leftIndex
                    && ((Sortable) elementData[rightIndex]).compare(pivot) >= 0) {
                --rightIndex;
            }
            if (leftIndex < rightIndex) {
                swap(leftIndex, rightIndex);
            }
        }
        swap(leftIndex, rightBound);

        quicksort(leftBound, leftIndex-1);
        quicksort(leftIndex+1, rightBound);
    }

    private void swap(int i, int j) 
    {
        Object tmp  = elementData[i];
        elementData[i] = elementData[j];
        elementData[j] = tmp;
    }

}
