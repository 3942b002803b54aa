/*
 * Builds an ID from the last 12 characters of a new UUID and the first 16 of a new VMID.
 */
package com.peltevex.hamsphere;

import com.eaio.uuid.UUID;

import java.rmi.dgc.VMID;

public class UniqueID
{

	public UniqueID()
	{

	}

	public String getUniqueID()
	{
		
		
		UUID uid = new UUID();
		String uuid = uid.toString();
		String id1 = uuid.substring(uuid.length() - 12, uuid.length());

		VMID vm = new VMID();
		String id2 = vm.toString().substring(0, 16);
		
		return id1 + id2;

	}
}
