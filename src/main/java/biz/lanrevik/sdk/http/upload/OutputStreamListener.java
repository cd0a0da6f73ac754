package biz.lanrevik.sdk.http.upload;

/**
 * Receives progress events while uploaded form files are written: start, bytesRead counts, error
 * and done.
 */
public interface OutputStreamListener {
	
	/**
	 * Démarre le processus de création de fichiers transmis à travers le formulaire
	 */
	public void start();

	/**
	 * Indique le nombre d'octets qui ont été lus depuis la transmission des données
	 * 
	 * @param bytesRead
	 */
	public void bytesRead(int bytesRead);
	
	/**
	 * Événement appelé en cas d'érreur lors du transfert des données
	 * @param message  Le message d'érreur
	 */
	public void error(String message);
	
	/**
	 * Le processus est terminé.
	 */
	public void done();
	
}
