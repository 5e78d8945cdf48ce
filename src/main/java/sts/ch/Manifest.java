/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package sts.ch;

public final class Manifest
{
   public static final class permission
   {
      public static final String C2D_MESSAGE = "sts.ch.permission.C2D_MESSAGE";
   }
}
