var board = [[0, 0], [1, 2]];
