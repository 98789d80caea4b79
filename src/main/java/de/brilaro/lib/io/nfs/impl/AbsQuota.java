/*
 * Stores the quota type code given at construction and returns it from getQuotaType.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Quota;

import java.io.Serializable;

public abstract class AbsQuota implements Quota,Serializable
{
   private int mType;

   public AbsQuota(int type)
   {
      mType = type;
   }
   
   @Override
   public int getQuotaType()
   {
      return mType;
   }

}
