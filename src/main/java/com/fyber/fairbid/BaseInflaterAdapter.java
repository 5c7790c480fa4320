/*
 * Adapter template in which getView inflates a row through createView only when no recycled view
 * is supplied. It then binds the item at that position to the view and stores the item as the
 * view's tag. Subclasses provide item lookup, binding and inflation.
 */
package com.fyber.fairbid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

public abstract class BaseInflaterAdapter<T> extends BaseAdapter {
    public final LayoutInflater inflater;

    public BaseInflaterAdapter(@NonNull LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public final T getItem(int position) {
        return getItemAt(position);
    }

    @NonNull
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; only a fresh view is created, using the row's view
        // type.
        if (convertView == null) {
            int viewType = getItemViewType(position);
            convertView = createView(inflater, viewType, parent);
        }

        T item = getItemAt(position);
        bindView(convertView, item);
        // The tag is replaced on every bind, so it always holds the item currently shown by that
        // view.
        convertView.setTag(item);
        return convertView;
    }

    public abstract T getItemAt(int position);

    public abstract void bindView(View view, T item);

    public abstract View createView(LayoutInflater inflater, int viewType, ViewGroup parent);
}
