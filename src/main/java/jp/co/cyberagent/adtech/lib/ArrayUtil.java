/*
 * Joins an array of strings with a delimiter, treating a null delimiter as empty; a null array
 * gives null and an empty array gives "".
 */
package jp.co.cyberagent.adtech.lib;

public class ArrayUtil {
    //文字列結合
    public static String join(String delim, String[] array){
        String result = "";

        if ( delim == null ) delim = "";

        if ( array == null ) {
            return null;
        }
        else if (array.length == 0){
            result = "";
        }
        else{
            // Every element but the last gets the delimiter after it, so {"a","b","c"} with ","
            // builds "a," then "a,b," and then appends "c" for "a,b,c".
            for ( int iIndex = 0; iIndex < array.length - 1; iIndex++ ){
                result = result.concat( array[ iIndex ].concat( delim ) );
            }
            result = result.concat( array[ array.length - 1 ] );
        }
        return result;
    }
}
