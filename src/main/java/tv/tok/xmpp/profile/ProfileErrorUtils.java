/*
 * Registers Smack providers for the profile namespace and reads profile validation errors back out
 * of an XMPPError. A query in that namespace parses to an empty ProfileResult. Each of four error
 * condition elements parses to a ValidateProfileError tagged with its element name and Type.
 * extractErrors only picks up extensions that were parsed into ValidateProfileError, which needs
 * registerProviders to have run first.
 */
package tv.tok.xmpp.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileErrorUtils {

  /* package */ static final String NS_ERROR_PROFILE = "toktv:protocol:extroster#profile";

  public static void registerProviders() {
    ProviderManager.addIQProvider("query", NS_ERROR_PROFILE, new ProfileResultProvider());
    ProviderManager.addExtensionProvider("conflict", NS_ERROR_PROFILE, new ValidateProfileErrorProvider("conflict", ValidateProfileError.Type.CONFLICT));
    ProviderManager.addExtensionProvider("forbidden", NS_ERROR_PROFILE, new ValidateProfileErrorProvider("forbidden", ValidateProfileError.Type.FORBIDDEN));
    ProviderManager.addExtensionProvider("not-acceptable", NS_ERROR_PROFILE, new ValidateProfileErrorProvider("not-acceptable", ValidateProfileError.Type.NOT_ACCEPTABLE));
    ProviderManager.addExtensionProvider("required", NS_ERROR_PROFILE, new ValidateProfileErrorProvider("required", ValidateProfileError.Type.REQUIRED));
  }

  /**
   * Collects at most one error per element name, in the order conflict, forbidden, not-acceptable,
   * required. The instanceof test also skips absent (null) extensions. An error carrying a
   * conflict and a required element gives a two-element array; one with none of them gives an
   * empty array.
   */
  public static ValidateProfileError[] extractErrors(XMPPError error) {
    List<ValidateProfileError> errors = new ArrayList<>();
    ExtensionElement el;
    if ((el = error.getExtension("conflict", NS_ERROR_PROFILE)) instanceof ValidateProfileError)
      errors.add((ValidateProfileError)el);
    if ((el = error.getExtension("forbidden", NS_ERROR_PROFILE)) instanceof ValidateProfileError)
      errors.add((ValidateProfileError)el);
    if ((el = error.getExtension("not-acceptable", NS_ERROR_PROFILE)) instanceof ValidateProfileError)
      errors.add((ValidateProfileError)el);
    if ((el = error.getExtension("required", NS_ERROR_PROFILE)) instanceof ValidateProfileError)
      errors.add((ValidateProfileError)el);
    return errors.toArray(new ValidateProfileError[errors.size()]);
  }

  private static class ProfileResultProvider extends IQProvider<ProfileResult> {
    @Override
    public ProfileResult parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
      // Skips the whole query content, so the result holds nothing from the query's children.
      int curDepth = 0;
      ProfileResult result = new ProfileResult();
      while (curDepth >= 0) {
        switch (parser.next()) {
          case XmlPullParser.START_TAG:
            ++curDepth;
            break;
          case XmlPullParser.END_TAG:
            --curDepth;
            break;
        }
      }
      return result;
    }
  }

  private static class ValidateProfileErrorProvider extends ExtensionElementProvider<ValidateProfileError> {

    private String elementName;
    private ValidateProfileError.Type type;

    /* package */ ValidateProfileErrorProvider(String elementName, ValidateProfileError.Type type) {
      this.elementName = elementName;
      this.type = type;
    }

    @Override
    public ValidateProfileError parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
      ValidateProfileError error = new ValidateProfileError(elementName, type);
      int curDepth = 0;
      while (curDepth >= 0) {
        switch (parser.next()) {
          case XmlPullParser.START_TAG:
            String name = parser.getName();
            String namespace = parser.getNamespace();
            // Only a name element directly inside the condition element is read. Its attributes
            // are taken as they are, an absent one stays null, and if several name elements appear
            // the last one wins.
            if (curDepth == 0 && NS_ERROR_PROFILE.equals(namespace) && "name".equals(name)) {
              error.firstName = parser.getAttributeValue("", "first");
              error.lastName  = parser.getAttributeValue("", "last");
              error.nickname  = parser.getAttributeValue("", "nick");
            }
            ++curDepth;
            break;
          case XmlPullParser.END_TAG:
            --curDepth;
            break;
        }
      }
      return error;
    }
  }
}
