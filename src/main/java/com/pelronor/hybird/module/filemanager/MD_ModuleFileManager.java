/*
 * Dispatches a call named by a string to the matching method of a ModuleFileManager, passing the
 * two string arguments through unchanged, and reports a numeric thread model code for each name.
 * The two switches list the same seventeen names, so every name callNative routes gets 1 from
 * threadModel and any other name gets 3. Adding a method therefore means adding its case to both
 * switches.
 */
package com.pelronor.hybird.module.filemanager;

public final class MD_ModuleFileManager {

    public static String callNative(ModuleFileManager manager, String methodName, String firstArg, String secondArg) {
        // Switching on a null methodName throws NullPointerException, as with any Java string
        // switch.
        switch(methodName) {
            case "open":
                return manager.open(firstArg, secondArg);
            case "close":
                return manager.close(firstArg, secondArg);
            case "exist":
                return manager.exist(firstArg, secondArg);
            case "write":
                return manager.write(firstArg, secondArg);
            case "read":
                return manager.read(firstArg, secondArg);
            case "ls":
                return manager.ls(firstArg, secondArg);
            case "getAttribute":
                return manager.getAttribute(firstArg, secondArg);
            case "rename":
                return manager.rename(firstArg, secondArg);
            case "copy":
                return manager.copy(firstArg, secondArg);
            case "move":
                return manager.move(firstArg, secondArg);
            case "remove":
                return manager.remove(firstArg, secondArg);
            case "createDir":
                return manager.createDir(firstArg, secondArg);
            case "rmdir":
                return manager.rmdir(firstArg, secondArg);
            case "createFile":
                return manager.createFile(firstArg, secondArg);
            case "getMD5":
                return manager.getMD5(firstArg, secondArg);
            case "fileToBase64":
                // These two cases run the manager method but always return null to the caller,
                // whatever the method produced.
                manager.fileToBase64(firstArg, secondArg);
                return null;
            case "saveBase64ToFile":
                manager.saveBase64ToFile(firstArg, secondArg);
                return null;
        }

        // Unknown names fall through to null, so the caller sees the same result as for the two
        // cases above.
        return null;
    }

    public static int threadModel(String methodName) {
        switch(methodName) {
            case "open":
            case "close":
            case "exist":
            case "write":
            case "read":
            case "ls":
            case "getAttribute":
            case "rename":
            case "copy":
            case "move":
            case "remove":
            case "createDir":
            case "rmdir":
            case "createFile":
            case "getMD5":
            case "fileToBase64":
            case "saveBase64ToFile": {
                return 1;
            }
        }

        // Example: "ls" returns 1, while an unlisted name such as "foo" returns 3.
        return 3;
    }
}
