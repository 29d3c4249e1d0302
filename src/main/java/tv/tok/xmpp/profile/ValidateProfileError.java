/*
 * One profile validation error read from an XMPPError: its condition element name, its Type, and
 * the name fields reported with it, which the provider in ProfileErrorUtils sets directly. toXML
 * writes the same shape back.
 */
package tv.tok.xmpp.profile;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ValidateProfileError implements ExtensionElement {

  public static enum Type {
    CONFLICT,
    FORBIDDEN,
    NOT_ACCEPTABLE,
    REQUIRED,
  }

  private String elementName;
  private Type type;

  /* package */ String firstName;
  /* package */ String lastName;
  /* package */ String nickname;

  /**
   * Instances are created by the provider in ProfileErrorUtils, one per parsed condition element.
   */
  ValidateProfileError(String elementName, Type type) {
    this.elementName = elementName;
    this.type = type;
  }

  public Type getType() {
    return type;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getNickname() {
    return nickname;
  }

  @Override
  public String getNamespace() {
    return ProfileErrorUtils.NS_ERROR_PROFILE;
  }

  @Override
  public String getElementName() {
    return elementName;
  }

  @Override
  public CharSequence toXML() {
    XmlStringBuilder sb = new XmlStringBuilder();
    sb.halfOpenElement(elementName);
    sb.attribute("xmlns", ProfileErrorUtils.NS_ERROR_PROFILE);
    sb.rightAngleBracket();
    sb.halfOpenElement("name");
    // Only null is skipped here, so an empty string is written as an empty attribute. The output
    // looks like <conflict xmlns="..."><name nick="x"/></conflict>.
    if (firstName != null)
      sb.attribute("first", firstName);
    if (lastName != null)
      sb.attribute("last", lastName);
    if (nickname != null)
      sb.attribute("nick", nickname);
    sb.closeEmptyElement();
    sb.closeElement(elementName);
    return sb;
  }
}
