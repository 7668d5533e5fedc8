package Pizzaservice.model;

/**
 * Klasse welche zum Templating für den Zustand einer Bestellung genutzt wird 
 * 
 * *
 */
public enum OrderState {
 /**Nachdem die Bestellung erstellt und bestätigt wurde wird ihr der Zustand 
  * OPEN zugeordnet.
  */
 OPEN,
 
 /**Hat der Kunde alle Waren zum Warenkorb hinzugefügt und in den Warenkorb gelegt, und 
  * befindet sich nun auf der Warenkorb-Seite, wird der Bestellung der Zustand ORDERINGFINISHED 
  * zugeordnet.
  */
 ORDERINGFINISHED,
 
 /**Wurde die Bestellung vom Pizza Bäcker wahrgenommen und darf nun wieder bearbeitet werden wird
  * diese in den Zustand PREPARING gesetzt.
  */
 PREPARING,
 
 /**Ist die Bestellung fertig zusammengestellt/gebacken und bereit ausgeliefert zu werden, wird
  * ihr dieser Zustand zugeordnet und steht nun dem Kunden zur Verfügung.
  */
 PREPARINGFINISHED,
 
 /** Für den Fall einer Lieferung wird der Bestellung damit angezeigt, dass sie noch nicht abgeholt wurde*/
 DELIVERING,
 
 /** Hat der Kunde die Bestellung erhalten und es wurde durch den Pizza Bäcker ins System eigetragen, dass sie bezahlt wurde, so
  * wird diese auf den Zustand PAID geändert.
  */
 PAID,
 
 /**Wird eine Bestellung durch den Pizza Bäcker storniert, wird diese auf den Zustand CANCELED gesetzt. Eine Liste mit allen CANCELED
  * Bestellungen wird dem Manager angezeigt.
  */
 CANCELED,
 
 /**Komplett erledigte Aufträge, welche beim Manager unter dem Reiter "Completed" angezeig werden.
  */
 COMPLETED;
 

}
