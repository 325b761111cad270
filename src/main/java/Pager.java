/** The page the help screen (33) opens at; the pause menu resets it to 0. */
final class Pager {
    static int page;
}
