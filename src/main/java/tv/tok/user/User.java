/*
 * Plain profile record for one user, whose fields are written by code in this package and read
 * through getters. Identity is the bare JID in jidWithoutResource, which equals and hashCode both
 * use. The nested enums list friendship states and capabilities.
 */
package tv.tok.user;

import java.util.Date;
import java.util.List;

public class User {
    int id;
    String username;
    String escapedUsername;
    String jidWithResource;
    String jidWithoutResource;
    Date profileTimestamp;
    String firstName;
    String lastName;
    String nickName;
    String displayNameShort;
    String displayNameLong;
    String pictureUrl;
    String picturePath;
    FriendStatus friendStatus;
    boolean friendOnline;
    boolean bot;
    List<Capability> capabilities;

    /**
     * Package-private constructor: only code in tv.tok.user can create and fill a User.
     */
    User() { }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEscapedUsername() {
        return escapedUsername;
    }

    public String getJidWithResource() {
        return jidWithResource;
    }

    public String getJidWithoutResource() {
        return jidWithoutResource;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Falls back to username when no short display name is set, so the result is null only when
     * both are null.
     */
    public String getDisplayNameShort() {
        return displayNameShort != null ? displayNameShort : username;
    }

    /**
     * Same fallback to username as getDisplayNameShort.
     */
    public String getDisplayNameLong() {
        return displayNameLong != null ? displayNameLong : username;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public FriendStatus getFriendStatus() {
        return friendStatus;
    }

    public boolean isFriendOnline() {
        return friendOnline;
    }

    public boolean isBot() {
        return bot;
    }

    /**
     * A null capability list counts as having no capabilities, so this returns false rather than
     * failing.
     */
    public boolean hasCapability(final Capability capability) {
        return capabilities != null && capabilities.contains(capability);
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o)
            return true;
        if(o == null || User.class != o.getClass())
            return false;

        final User user = (User) o;

        // Equality ignores every other field, so two objects with the same jidWithoutResource are
        // equal even if their profiles differ. equals and hashCode both dereference
        // jidWithoutResource, so it must be set before a User is compared or put in a hash
        // collection.
        return jidWithoutResource.equals(user.jidWithoutResource);
    }

    @Override
    public int hashCode() {
        return jidWithoutResource.hashCode();
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", escapedUsername='" + escapedUsername + '\'' +
                ", jidWithResource='" + jidWithResource + '\'' +
                ", jidWithoutResource='" + jidWithoutResource + '\'' +
                ", profileTimestamp=" + profileTimestamp +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", displayNameShort='" + displayNameShort + '\'' +
                ", displayNameLong='" + displayNameLong + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", picturePath='" + picturePath + '\'' +
                ", friendStatus=" + friendStatus +
                ", friendOnline=" + friendOnline +
                ", bot=" + bot +
                ", capabilities=" + capabilities +
                '}';
    }

    public enum FriendStatus {
        NONE,
        BOTH,
        TO,
        FROM,
        BLOCKED
    }

    public enum Capability {
        CHAT,
        CHAT_PTT,
        CHAT_SOUNDS,
        CHAT_PICTURES,
        TALK,
        TALK_WEBRTC,
        TALK_S2V,
        PERMANENT
    }
}
