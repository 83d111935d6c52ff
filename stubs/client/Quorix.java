// Stand-in for the Quorix client, a separate program that isn't part of this project.
// It only reports that it was started, with its args and the launcher's property.
public class Quorix {

    public static void main(String[] args) {
        System.out.println("Quorix client started with " + java.util.Arrays.toString(args)
                + " (quorix.launcher=" + System.getProperty("quorix.launcher") + ")");
    }
}
