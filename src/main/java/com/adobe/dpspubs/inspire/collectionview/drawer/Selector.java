package com.adobe.dpspubs.inspire.collectionview.drawer;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

/**
 * Holds one selected value and dispatches it through a signal from the given factory whenever
 * setSelection changes it; the change test compares references with !=, while isSelected compares
 * with equals and returns false for a null item.
 */
public class Selector<T>
{
    private final SignalFactory.SignalImpl<T> _changeSignal;
    private T _selection = null;

    public Selector(SignalFactory signalFactory)
    {
        _changeSignal = signalFactory.createSignal();
    }

    public boolean isSelected(T item)
    {
        return (item != null) ? item.equals(_selection) : false;
    }

    public void setSelection(T selection)
    {
        if (selection != _selection)
        {
            _selection = selection;
            _changeSignal.dispatch(_selection);
        }
    }

    public T getSelection()
    {
        return _selection;
    }

}
