/**
 *  Shared default values as an integer array.
 */

interface LayoutDefaults
{
    /**
     * Implicitly public; final fixes the reference, but the elements stay writable.
     */
    final static int [] dimensions = { 100 , 100 , 50 , 150 };
}
