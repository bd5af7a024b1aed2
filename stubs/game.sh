#!/bin/sh
# Stand-in for the game executable, which these machines lack: it appends the arguments that it
# was started with, as one line, to game.log in the directory it is started in, and exits.
echo "$*" >> game.log
