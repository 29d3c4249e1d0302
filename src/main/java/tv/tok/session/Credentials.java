/*
 * Holds a user's sign-in data; fields are package-visible so SessionManager can fill them through
 * the no-argument constructor and later update the password, provider and flags in place.
 */
package tv.tok.session;

public class Credentials {
	String username;
	String password;
	String provider;
	boolean passwordGenerated;
	boolean passwordChangeable;
	
	Credentials() {}
	
	public Credentials(String username_, String password_, String provider_, boolean passwordGenerated_, boolean passwordChangeable_) {
		username = username_;
		password = password_;
		provider = provider_;
		passwordGenerated = passwordGenerated_;
		passwordChangeable = passwordChangeable_;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public boolean isPasswordGenerated() {
		return passwordGenerated;
	}
	
	public boolean isPasswordChangeable() {
		return passwordChangeable;
	}
}
