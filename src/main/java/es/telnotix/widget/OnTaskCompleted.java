/*
 * Callback interface with a single method that receives a result string.
 */
package es.telnotix.widget;

public interface OnTaskCompleted{
    void OnTaskCompleted(String datos);        
}
