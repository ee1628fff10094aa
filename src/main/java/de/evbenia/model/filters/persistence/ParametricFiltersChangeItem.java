/*
 * Holds the marshalled filter XML bytes as one change-record entry of type 4, which
 * ParametricFiltersSaver writes and ParametricFiltersLoader reads and applies.
 */
package de.evbenia.model.filters.persistence;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Repräsentiert einen Änderungsdatensatz für die Filter.
 */
public class ParametricFiltersChangeItem implements IChangeItem {

    /** Die Daten. */
    public byte[] data;

    @Override
    public byte getType() {
        // The code 4 must match the type checks in the loader's readChangeRecordEntry and the
        // saver's writeChangeItem.
        return 4;
    }

    @Override
    public int getCheckSum() {
        // Adds the signed byte values into an int, for example bytes 0x7F and 0x80 give 127 +
        // (-128) = -1.
        int result = 0;
        for (byte b : data) {
            result += b;
        }
        return result;
    }

    @Override
    public String getTextRepresentation() {
        StringBuilder content = new StringBuilder();
        try {
            content.append("Parametric filters changed").append(StringUtil.CRLF);
            if (data != null) {
                content.append(StringUtil.getAsString(data));
            } else {
                content.append("no data");
            }
            content.append(StringUtil.CRLF);
        } catch (Exception e) { //NOSONAR
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            content.append(writer.getBuffer().toString());
            content.append(StringUtil.CRLF);
        }
        return content.toString();
    }

}
