/*
 * Empty IQ result in the profile namespace, built by the provider in ProfileErrorUtils and
 * serialized as an empty query.
 */
package tv.tok.xmpp.profile;

import org.jivesoftware.smack.packet.IQ;

public class ProfileResult extends IQ {

  ProfileResult() {
    super("query", ProfileErrorUtils.NS_ERROR_PROFILE);
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    return xml;
  }
}
