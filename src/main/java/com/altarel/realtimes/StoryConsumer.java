package com.altarel.realtimes;

/**
 * createStories catches exceptions thrown by the started and completed callbacks and continues, so
 * a failing consumer does not abort story creation.
 */
public interface StoryConsumer {

	/**
	 * Notifies the consumer that story generation has started.
	 * 
	 * @param builder The StoryBuilder for which this notification applies
	 */
	public void onStoryCreationStarted(StoryBuilder builder);
	
	/**
	 * Notifies the consumer that a single story has been created and
	 * is now available for inspection by the consumer. This may be called multiple
	 * times before the onStoryCreationCompleted method is called.
	 * 
	 * @param builder The StoryBuilder for which this notification applies
	 * @param story The Story that was created.
	 */
	public void onStoryCreated(StoryBuilder builder, Story story);
	
	/**
	 * Notifies the consumer that story creation processing has completed.
	 * 
	 * @param builder The StoryBuilder for which this notification applies
	 */
	public void onStoryCreationCompleted(StoryBuilder builder);

}
