package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.ExportFile;
import com.sun.javacard.util.APIPkgsInfo;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APIRef {

  public static boolean isAPIPkg(String fqn) {

    return APIPkgsInfo.isAPIPkgWithAID(fqn);

  } //end isAPIPkg




  public static ExportFile checkAPIPkgAndGetExport(PackageInfo p) {

     // AID text is lowercase here; findAPIPkgNameForAID uppercases both sides before comparing.
     String pkgAIDStr = AID.getAIDAsString(p);
     //find the APIPkgName with the pkgAID
     String pkgName = findAPIPkgNameForAID(pkgAIDStr);

     if(pkgName == null){
        return null;
     }else{
       //get export file of the API Package.
       return getExportFileForAPIPkg(pkgName); 
     }

  } //end checkAPIPkgAndGetExport



  public static ExportFile getExportFileForAPIPkg(String pkgName) {

    ExportFile ef = new ExportFile();

    try {
      // A null name returns null before anything is read.
      if(pkgName == null) return null;

      //strip ":" and AID of the APIPkgName
      pkgName = stripAIDRefName(pkgName);
      ef.read(APIPkgsInfo.getExportFileDISForAPIPkg(pkgName, Verifier.APIExpDir, ef.getClass().getClassLoader()));
      ef.verify();
      // Builds the path that is reported for this export file, e.g. "x/javacard/framework" gives
      // x/javacard/framework/javacard/framework.exp.
      ef.file = Verifier.APIExpDir + "/" + pkgName + "/javacard/" +
        pkgName.substring(pkgName.lastIndexOf("/")+1) + ".exp";
    }catch(RuntimeException re){
       return null;
    }catch(Exception e){
       return null;
    }

    return ef;

  } //end getExportFileForAPIPkg




  public static String findAPIPkgNameForAID(String pkgAIDStr){
    
    //return the APIPkgName for the given AID

    //get all pkgNames
    String[] apiPkgNames = APIPkgsInfo.getAPIPkgNames();

    // Locale.US keeps the case mapping independent of the default locale.
    pkgAIDStr = pkgAIDStr.toUpperCase(Locale.US);

    for(String apiPkgName : apiPkgNames){

      //get APIPkg Name with AID
     //it will be in the format "APIPkgAID:APIPkgName"
       String apiPkgNameWithAID = apiPkgName.toUpperCase(Locale.US);

       //if the apiPkgNameWithAID starts with pkgAIDStr return apiPkgName

       if(apiPkgNameWithAID.startsWith(pkgAIDStr + ":")){
           return apiPkgName.substring(apiPkgName.indexOf(":") + 1);
       }
    }
    return null;
  } //end findAPIPkgNameForAID


  public static String stripAIDRefName(String input) {
        //strip ":" and the AID of the AID Ref Name from the given API name
        String output = input;

        //Pattern to get the AID, ie 5 to 16 bytes
        Pattern p = Pattern.compile("(([0-9a-fA-F]{2}){5,16}:)");
        Matcher m = p.matcher(input);

        while (m.find()) {
          StringBuilder sb = new StringBuilder(input);
          //delete the AID
          sb.delete(m.start(1), m.end(1));
          input = output = sb.toString();
          // The matcher is rebuilt on the shortened string after each deletion, so every AID
          // prefix is removed.
          m = p.matcher(output);
        }

        return output;
      }


     //returns 1 if v1 is latest
     //returns 0 if v1 and v2 are same
     //returns -1 if v2 is latest
     public static int versionCompare(String v1, String v2)
     {
         // vnum stores each numeric part of version
         int vnum1 = 0, vnum2 = 0;
          int j= 0 ;    
         // loop until both string are processed
         for (int i = 0; i < v1.length() || j < v2.length();) {
             // storing numeric part of
             // version 1 in vnum1
             while (i < v1.length() && v1.charAt(i) != '.') {
                 // Assumes digits only; any other character gives a meaningless value rather than
                 // an error.
                 vnum1 = vnum1 * 10 + (v1.charAt(i) - '0');
                 i++;
             }
     
             // storing numeric part of
             // version 2 in vnum2
             while (j < v2.length() && v2.charAt(j) != '.') {
                 vnum2 = vnum2 * 10 + (v2.charAt(j) - '0');
                 j++;
             }
     
             if (vnum1 > vnum2)
                 return 1;
             if (vnum2 > vnum1)
                 return -1;
      // if equal, reset variables and
             // go for next numeric part
             vnum1 = vnum2 = 0;
             // Steps past the "." on both sides; a missing component counts as 0, so "1.0" equals
             // "1".
             i++;
             j++;
         }  
         return 0;
     }
}
