/*
 * Renders beacon attributes as one text row each, in the form name:value. getView reuses or
 * inflates the row, and formatAttribute turns the attribute's raw byte array into text according
 * to its declared type, handing the multi-byte cases to AttributeCodec.
 */
package app.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.json.AttributeCodec;
import app.res.Layouts;
import app.res.ViewIds;

import com.telmeno.naosdk.fota.BeaconAttribute;

import java.util.List;

public class AttributeAdapter extends ArrayAdapter {
    public AttributeAdapter(Context context, int layout, List objects) {
        super(context, layout, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so layout parameters declared on the row's XML root are
            // not applied.
            convertView = LayoutInflater.from(getContext()).inflate(Layouts.attributeItem, null);
        }
        BeaconAttribute item = (BeaconAttribute) this.getItem(position);
        if (item != null) {
            TextView textView = convertView.findViewById(ViewIds.attributeText);
            textView.setText(item.getName() + ":" + formatAttribute(item));
        }
        return convertView;
    }

    private String formatAttribute(BeaconAttribute item) {
        switch (item.getType()) {
            case INT8:
                return String.valueOf(item.getValue()[0]);
            case UINT8:
                // Masking with 0xFF reads the same byte as unsigned, so a stored 0xFF prints as
                // 255, where the INT8 case above prints -1.
                return String.valueOf(item.getValue()[0] & 0xFF);
            case UINT16:
                return String.valueOf(AttributeCodec.toUint16(item.getValue()));
            case UINT24:
                // The three value bytes are widened to four by putting a zero byte first, so the
                // 32-bit decoder can read a 24-bit value; only bytes 0 to 2 of the value are used.
                return String.valueOf(AttributeCodec.toUint32(new byte[]{0, item.getValue()[0], item.getValue()[1], item.getValue()[2]}));
            case UINT32:
                return String.valueOf(AttributeCodec.toUint32(item.getValue()));
            case STRING128:
                return AttributeCodec.toText(item.getValue());
            default:
                return item.getValue().toString();
        }
    }
}
