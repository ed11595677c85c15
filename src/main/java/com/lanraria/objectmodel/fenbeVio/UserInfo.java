/*
 * Plain mutable holder for a user's name, password details and rights value.
 */
package com.lanraria.objectmodel.fenbeVio;

public class UserInfo {
  public String name;
  public PasswordInfo passwordInfo;
  public int rights;
}
