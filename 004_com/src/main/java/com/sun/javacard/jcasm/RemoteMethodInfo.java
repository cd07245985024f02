/*
 * Records a remote method's name-and-descriptor, its short hash, the method token and a signature
 * offset that is set later. Creating one registers the hash in the parent class's list of method
 * hashes; if the hash is already listed, it clears that class's noMethodHashCollisions flag, so
 * collisions among a class's remote methods are found as entries are built.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.converter.util.Strings;

public class RemoteMethodInfo {
    
    public static final short REMOTE_METHOD_INFO_SIZE = 5;
    public short remoteMethodHash;
    public byte flagAndToken = 0;
    public short methodSigOffset;
    public JCClass parentClass;
    public String methodNameAndDesc;

    public RemoteMethodInfo(String methodNameAndDesc, int methodToken, JCClass parentClass) {
        this.parentClass = parentClass;
        this.methodNameAndDesc = methodNameAndDesc;
        remoteMethodHash = Strings.computeShortHash(methodNameAndDesc);
        Short tempHash = remoteMethodHash; 
	int index = parentClass.methodhashes.indexOf(tempHash);  
	if(index==-1){
	    parentClass.methodhashes.add(tempHash); 
	} else {
            parentClass.noMethodHashCollisions = false;
	}
        // Only the low eight bits of the token are kept.
        this.flagAndToken = (byte)methodToken;
    }

    public void setMethodSigOffset(short offset){
        methodSigOffset = offset;
    }

    public byte[] toBinary(){
        return new byte[0];
    }

    public void setRemoteMethodHash(short hashValue) {
        remoteMethodHash = hashValue;
    }
}
