/*
 * Turns a spinner into a multi-select picker. The adapter holds a single row showing the selected
 * items joined by ", ", and a click opens a non-cancelable checkbox dialog instead of the usual
 * dropdown. Each check updates the selected flags and that row; OK only forwards onAction to the
 * listener. setItems must run before clicks, getSelectedItems or setSelection, because items and
 * selected start null.
 */
package com.telmeno.naologger.views;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Arrays;

public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener
{
	
    private ArrayAdapter adapter;
    private ArrayList items = null;
    private boolean[] selected = null;
    private ViewHost listener;
    
    public MultiSelectionSpinner( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        adapter = new ArrayAdapter( context, android.R.layout.simple_spinner_item );
        super.setAdapter( adapter );
    }
    
    public ArrayList<String> getSelectedItems()
    {
    	ArrayList<String> selectedItems = new ArrayList<String>();
		for ( int i = 0; i < items.size(); ++i )
		{
			if ( selected[ i ] )
			{
				selectedItems.add((String) items.get(i));
			}
		}
		
		return selectedItems;
    }
    
    @Override
    public void onClick( DialogInterface dialog, int which, boolean isChecked )
    {
    	if ( selected != null && which < selected.length )
    	{
    		selected[ which ] = isChecked;
    		adapter.clear();
    		// Rebuilds the single display row; with items A, B, C and with A and C checked, it
    		// reads "A, C".
    		adapter.add( TextUtils.join( ", ", getSelectedItems() ) );
        }
    	else
    	{
    		// Also reached when setItems has not run yet and selected is still null.
    		throw new IllegalArgumentException( "'idx' is out of bounds." );
    	}
    }

    @Override
    public boolean performClick()
    {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
    	String[] itemStrings = new String[ items.size() ];
    	
        for( int i = 0; i < items.size(); ++i )
        {
        	itemStrings[ i ] = (String) items.get( i );
        }
        // The dialog opens with each box set from selected, so earlier picks show as checked.
        builder.setMultiChoiceItems( itemStrings, selected, this );
        builder.setCancelable( false );
        
        // User presses OK, so end the selection.
        builder.setPositiveButton( "OK", (di, i1) -> MultiSelectionSpinner.this.onOkClicked(di, i1));
        	
        builder.show();
        // Returning true without calling super keeps the spinner's own dropdown from opening.
        return true;
    }
    
    private void onOkClicked( DialogInterface dialog, int which )
    {
    	if ( listener != null )
    		listener.onAction();
    }
    
    public void setItems( ArrayList<String> items )
    {
        this.items = items;
        selected = new boolean[ items.size() ];
        adapter.clear();
        Arrays.fill( selected, false );
        // Every flag starts false, so the row begins as an empty string.
        adapter.add( TextUtils.join( ", ", getSelectedItems() ) );
    }
    
    public void setListener( ViewHost listener )
    {
    	this.listener = listener;
    }

	public void setSelection( ArrayList<String> selection )
    {
        for( int i = 0; i < selected.length; i++ )
        {
        	selected[i] = false;
        }

        // A string matching several items marks all of them, and a string matching none is
        // ignored.
        for( String currentSelection: selection )
        {
            for( int j = 0; j < items.size(); ++j )
		    {
                if( items.get( j ).equals( currentSelection ) )
                {
                    selected[j] = true;
                }
            }
        }
        adapter.clear();
        adapter.add( TextUtils.join( ", ", getSelectedItems() ) );
    }
}
