/*
 * Hands the command-line arguments unchanged to MainApp.main.
 */
package com.ralrivel.hadjo;

public class LauncherMainApp {

    public static void main(String[] args) {
        MainApp.main(args);
    }

}
