/*
 * Builds the login IQ of type get that goes to the Jeeves host. It describes the app, device,
 * language and device id using AppConfig and android.os.Build, followed by optional capability and
 * variable lists. Replies in the same namespace are parsed into LoginResult by
 * LoginMessageProvider.
 */
package tv.tok.xmpp.login;

import android.os.Build;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.extroster.ExtRosterCapability;

public class ClientInfo extends IQ {

    private List<ExtRosterCapability> capabilities;
    private Map<String, String> vars;

    public ClientInfo(List<ExtRosterCapability> capabilities, Map<String, String> vars) {
        super("query", "toktv:protocol:login#message");
        setType(Type.get);
        this.capabilities = capabilities;
        this.vars = vars;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.rightAngleBracket();
        builder.halfOpenElement("client");
        builder.optAttribute("app", AppConfig.packageName);
        builder.optAttribute("version", AppConfig.appVersion);
        builder.optAttribute("sdk", AppConfig.sdkVersion);
        builder.optAttribute("device", Build.MANUFACTURER + ' ' + Build.MODEL);
        builder.optAttribute("os", "Android " + Build.VERSION.RELEASE);
        builder.optAttribute("lang", AppConfig.language);
        builder.optAttribute("id", AppConfig.deviceId);
        // Closes the client start tag so child elements can follow. The client element is
        // therefore always written with a separate end tag, even when both lists are empty.
        builder.rightAngleBracket();

        // A null or empty list writes no capabilities element at all, not an empty one. Each
        // capability's name attribute is the string returned by ExtRosterCapability.encode.
        if (capabilities != null && capabilities.size() > 0) {
            builder.openElement("capabilities");
            for (ExtRosterCapability cap : capabilities) {
                builder.halfOpenElement("capability");
                builder.attribute("name", ExtRosterCapability.encode(cap));
                builder.closeEmptyElement();
            }
            builder.closeElement("capabilities");
        }

        if (vars != null && vars.size() > 0) {
            builder.openElement("vars");
            for (Map.Entry<String, String> entry : vars.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                builder.halfOpenElement("var");
                builder.optAttribute("name", name);
                // A null or empty value gives a self-closed var: name "a" with "" becomes <var
                // name="a"/>, while "1" becomes <var name="a">1</var> with the text escaped.
                // Entries follow the map's iteration order.
                if (StringUtils.isEmpty(value)) {
                    builder.closeEmptyElement();
                } else {
                    builder.rightAngleBracket();
                    builder.escape(value);
                    builder.closeElement("var");
                }
            }
            builder.closeElement("vars");
        }

        builder.closeElement("client");
        return builder;
    }
}
