/*
 * Sends a position as an XMPP IQ set to the host from TokTvEnvironment. Latitude and longitude are
 * written as fixed six-decimal strings on one location element inside the query.
 */
package tv.tok.xmpp.location;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class LocationRequest extends IQ {

    private double latitude;
    private double longitude;

    public LocationRequest(double latitude, double longitude) {
        super("query", "toktv:protocol:location");
        setType(Type.set);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Always six decimals, rounded: 9.1234567 becomes "9.123457" and 45.5 becomes "45.500000".
        DecimalFormat df = new DecimalFormat("0.000000");
        // US symbols pin the decimal point to '.', so a device locale that uses a comma cannot
        // change the text sent.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);

        xml.rightAngleBracket();
        xml.halfOpenElement("location");
        xml.attribute("lat", df.format(latitude));
        xml.attribute("lon", df.format(longitude));
        xml.closeEmptyElement();
        return xml;
    }
}
