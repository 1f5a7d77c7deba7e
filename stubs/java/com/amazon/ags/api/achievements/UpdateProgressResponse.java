/* Stand-in for GameCircle's achievement response. */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class UpdateProgressResponse extends RequestResponse {
	public UpdateProgressResponse(ErrorCode error) {
		super(error);
	}
}
