/*
 * Holds a node id with a user name and password kept as Base64 text. The plain setters encode
 * their argument, while the setEncrypted setters and plain getters pass the stored text through
 * unchanged for database use. The getDecrypted getters decode it back to a string using the
 * platform default charset.
 */
package com.jalrorio.providers;

import android.util.Base64;

public class LoginInfo
{
	private String node;
	private String user;
	private String password;
	
	private String encode(String inputString)
	{
		return (new String(Base64.encodeToString(inputString.getBytes(), Base64.DEFAULT)));
	}
	
	private String decode(String inputString)
	{
		return (new String(Base64.decode(inputString.getBytes(),Base64.DEFAULT)));
	}
	public void setNode(String node)
	{
		this.node = node;
	}
	
	public String getNode()
	{
		return this.node;
	}
	
	public void setUser(String user)
	{
		this.user = encode(user);
	}
	
	public void setEncryptedUser(String user)
	{
		this.user = user;
	}	
	
	public String getUser()
	{
		return this.user;
	}
	
	public String getDecryptedUser()
	{
		return decode(this.user);
	}	

	public void setPassword(String password)
	{
		this.password = encode(password);
	}
	
	public void setEncryptedPassword(String password)
	{
		this.password = password;
	}	
	
	public String getPassword()
	{
		return this.password;
	}
	
	public String getDecryptedPassword()
	{
		return decode(this.password);		
	}
}
