/*
 * Binds rows, each a map from string keys to values, onto the child views of a layout. fromKeys
 * and toIds are parallel arrays: the value under fromKeys[i] fills the view with id toIds[i], and
 * the view's type together with the value's type decides how. getViewFromResource looks up the
 * target views once per new row and caches them in a weak map keyed by the row view, and bindView
 * reads that cache. Some children get their row position as a tag and this adapter as click
 * listener; a click then sends that position as arg1 to the handler given at construction.
 */
package com.zaltatro.ringtone.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.ringtone.widget.CircleProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 简单的ListAdapter
 */
public class MapListAdapter
        extends BaseAdapter
        implements View.OnClickListener
{
    public LayoutInflater inflater;

    /**
     * bindView loops over toIds and indexes fromKeys with the same index, so fromKeys needs at
     * least as many entries as toIds.
     */
    public int[] toIds;
    /**
     * Weak keys let a row's entry go once the row view is dropped; bindView expects an entry for
     * every view it binds, and only getViewFromResource writes them.
     */
    public WeakHashMap<View, View[]> holderCache = new WeakHashMap<View, View[]>();
    private ArrayList<HashMap<String, Object>> data;
    private String fromKeys[];
    public int layoutResource;
    /**
     * Gates the change notifications in addItem and clearItems; it starts true.
     */
    private boolean notifyEnabled = true;
    /**
     * Guards data only in addItem and clearItems; getCount, getItem and bindView read data without
     * taking it.
     */
    private final Object lock = new Object();
    private Handler handler ;
    
    /**
     * The caller's list d is stored, not copied, so addItem and clearItems change that same list.
     */
    public MapListAdapter(Context context, Handler _handler, ArrayList<HashMap<String, Object>> d, int resource, String from[],
            int to[])
    {
        handler = _handler;
        data = d;
        layoutResource = resource;
        toIds = to;
        setFromKeys(from);
        setToIds(to);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setToIds(int mTo[])
    {
        toIds = mTo;
    }

    public void setFromKeys(String mFrom[])
    {
        fromKeys = mFrom;
    }

    public int getCount()
    {
        return data.size();
    }

    public Object getItem(int position)
    {
        return data.get(position);
    }

    /**
     * A null backing list makes this and clearItems do nothing; otherwise the change is redrawn
     * only while notifyEnabled is set.
     */
    public void addItem(HashMap<String, Object> map)
    {
        if (data == null)
            return;
        synchronized (lock)
        {
            data.add(map);
            if (notifyEnabled)
                notifyDataSetChanged();
            return;
        }
    }

    public void clearItems()
    {
        if (data == null)
            return;
        synchronized (lock)
        {

            data.clear();
            if (notifyEnabled)
                notifyDataSetChanged();
            return;
        }
    }

    public long getItemId(int position)
    {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getViewFromResource(position, convertView, parent, layoutResource, toIds);
    }

    /**
     * A new row is inflated against parent without attaching, and its target views are looked up
     * once and cached. A recycled row is bound as it is, relying on the cache entry written when
     * it was made here.
     */
    public View getViewFromResource(int position, View convertView, ViewGroup parent, int resource, int mTo[])
    {
        View v;
        if (convertView == null)
        {
            v = inflater.inflate(resource, parent, false);
            int count = mTo.length;
            View aview[] = new View[count];
            int i = 0;
            while (i < count)
            {
                // findViewById gives null for an id that is not in the layout; bindView then skips
                // that slot.
                aview[i] = v.findViewById(mTo[i]);
                i++;
            }

            holderCache.put(v, aview);
        }
        else
        {
            v = convertView;
        }
        bindView(position, v);
        return v;
    }

    public void bindView(int position, View view)
    {
        // A null map for this position leaves the row showing whatever it held before.
        Map map = (Map) data.get(position);
        if (map == null)
            return;
        View aview[] = holderCache.get(view);
        String from[] = fromKeys;
        int to[] = toIds;
        int count = to.length;
        int i = 0;
        while (i < count)
        {
            View v = aview[i];
            if (v != null)
            {
                Object data = map.get(from[i]);
                String s;
                // A null value becomes "", so the text and URI binds below always get a string.
                if (data == null)
                    s = "";
                else
                    s = data.toString();
                if (s == null)
                    s = "";
                // The order of the checks matters: CheckBox is Checkable, Button extends TextView
                // and ImageButton extends ImageView, so the narrower type has to be tested first.
                if (v instanceof CheckBox)
                {
                    // A CheckBox whose value is not a Boolean keeps its current state.
                    if (data instanceof Boolean)
                        bindCheckBox((CheckBox) v, position, (Boolean) map.get(from[i]));
                }
                else if (v instanceof CircleProgressView)
                {
                    bindCircleProgress((CircleProgressView) v, position);
                }
                else if (v instanceof Checkable)
                {
                    if (data instanceof Boolean)
                    {
                        ((Checkable) v).setChecked(((Boolean) data).booleanValue());
                    }
                    else
                    {
                        throw new IllegalStateException(v.getClass().getName() + " should be Boolean, not "
                                + data.getClass());
                    }
                }
                else if (v instanceof Button)
                {
                    // Only the button with id is_default_ring gets the text, click listener and
                    // tag. After that, any button with a SpannableString value gets the spannable
                    // text, which replaces the plain one.
                    if (v.getId() == R.id.is_default_ring)
                    {
                        bindButtonText((Button) v, position, s);
                    }
                    if(data instanceof SpannableString){
                        bindButtonSpannable((Button) v,position,(SpannableString)map.get(from[i]));
                    }
                }
                else if (v instanceof TextView)
                {
                    // Plain strings go through Html.fromHtml, so markup is interpreted: a &amp; b
                    // shows as a & b.
                    if(data instanceof SpannableString){
                        // Spannable values are set as they are, keeping their spans; the last
                        // argument is the slot index i, not the row position.
                        bindSpannableTextView((TextView)v,(SpannableString) map.get(from[i]),map.get(from[i]).toString(),i);
                    }else {
                        bindTextView((TextView) v, s, position);
                    }
                }
                else if (v instanceof ImageButton)
                {
                    // An Integer value is a drawable resource id; anything else goes through
                    // bindImageViewUri as a string.
                    if (data instanceof Integer)
                        bindImageButtonResource((ImageButton) v, ((Integer) data).intValue(), position);
                    else
                        bindImageViewUri((ImageButton) v, s, position);
                }
                else if (v instanceof ImageView)
                {
                    // Same split as for ImageButton, but a plain ImageView gets no click listener
                    // or position tag.
                    if (data instanceof Integer)
                        bindImageViewResource((ImageView) v, ((Integer) data).intValue(), position);
                    else
                        bindImageViewUriFallback((ImageView) v, s, position);
                }
                else
                {
                    if (!(v instanceof View))
                        throw new IllegalStateException(v.getClass().getName()
                                + " is not a  view that can be bounds by this GabrielAdapter");
                    // Of the remaining views, only the one with id alpha_bottom_line reaches the
                    // bindViewClick hook, which does nothing in this class.
                    if (v.getId() == R.id.alpha_bottom_line)
                    {
                        bindViewClick(v, position);
                    }
                }
            }

            i++;
        }

    }

    /**
     * onClick later reads the boxed position back into arg1; a recycled button gets its new
     * position on each bind.
     */
    public void bindButtonText(Button v, int position, String text)
    {
        v.setOnClickListener(this);
        v.setTag(Integer.valueOf(position));
        v.setText(text);
    }

    public void bindButtonSpannable(Button v, int position, SpannableString text)
    {
        v.setOnClickListener(this);
        v.setTag(Integer.valueOf(position));
        v.setText(text);
    }

    /**
     * Unboxes the value, so it relies on bindView passing it only when the value is a Boolean
     * instance.
     */
    public void bindCheckBox(CheckBox v, int position,Boolean text)
    {
        v.setChecked(text);
    }
    /**
     * Empty here, like bindViewClick, so these views change only if a subclass overrides the hook.
     */
    public void bindCircleProgress(CircleProgressView v, int position)
    {

    }
    public void bindImageButtonResource(ImageButton imagebutton, int resource, int position)
    {
        imagebutton.setImageResource(resource);
        imagebutton.setOnClickListener(this);
        imagebutton.setTag(Integer.valueOf(position));
    }

    /**
     * A string of digits such as "123" is read as a resource id, and any other string goes to
     * setImageURI. The finally block adds the click listener and the position tag either way.
     */
    public void bindImageViewUri(ImageView imageview, String url, int position)
    {
        try
        {
            imageview.setImageResource(Integer.parseInt(url));
        }
        catch (NumberFormatException exception)
        {
            imageview.setImageURI(Uri.parse(url));
        }
        finally
        {
            imageview.setOnClickListener(this);
            imageview.setTag(Integer.valueOf(position));
        }
    }

    public void bindImageViewResource(ImageView imageview, int resource, int position)
    {
        imageview.setImageResource(resource);
    }

    /**
     * Same parsing as bindImageViewUri, but with no click listener or tag.
     */
    public void bindImageViewUriFallback(ImageView imageview, String url, int position)
    {
        try
        {
            imageview.setImageResource(Integer.parseInt(url));
        }
        catch (NumberFormatException exception)
        {
            imageview.setImageURI(Uri.parse(url));
        }
    }

    public void bindTextView(TextView textview, String text , int pos)
    {
        textview.setText(Html.fromHtml(text));
    }
    public void bindSpannableTextView(TextView textview, SpannableString text,String s ,int i)
    {
        textview.setText(text);
    }
    public void bindViewClick(View view, int position)
    {

    }

    /**
     * The switch has only a default branch, so every view takes the same path. A view tagged with
     * an Integer sends a message whose what is 0 and whose arg1 is that position; any other tag
     * fails the cast and is only printed.
     */
    public void onClick(View view)
    {
        Message msg = handler.obtainMessage();
        switch (view.getId())
        {
        default:
            break;
        }
        if( view.getTag() != null ){
            try
            {

                msg.arg1 = (Integer) view.getTag();
                handler.sendMessage(msg);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips the base call when the observer is null.
     */
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        if (observer != null)
            super.unregisterDataSetObserver(observer);
    }
}
